/*
 * No-argument callback that pushes the notifications route onto the back stack with default
 * navigation options.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

import com.syrilor.app.navigation.Screen

internal class NavigateToNotifications(private val navController: NavHostController) : () -> Unit {

    override fun invoke() {
        navController.navigate(Screen.Notifications.route)
    }
}
