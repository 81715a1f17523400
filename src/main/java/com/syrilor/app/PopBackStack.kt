/*
 * Back callback that pops the top back-stack entry and ignores the returned flag saying whether
 * anything was popped.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

internal class PopBackStack(private val navController: NavHostController) : () -> Unit {

    override fun invoke() {
        navController.popBackStack()
    }
}
