/*
 * Callback that pops the top back-stack entry, returning to the previous screen.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack();
    }
}
