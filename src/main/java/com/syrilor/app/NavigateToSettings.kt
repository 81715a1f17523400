/*
 * No-argument callback that pushes the settings route onto the back stack with default navigation
 * options.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

import com.syrilor.app.navigation.Screen

internal class NavigateToSettings(private val navController: NavHostController) : () -> Unit {

    override fun invoke() {
        navController.navigate(Screen.Settings.route)
    }
}
