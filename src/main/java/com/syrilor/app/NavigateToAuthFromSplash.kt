package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

/**
 * Opens Auth when no user is stored.
 */
internal class NavigateToAuthFromSplash(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // Every exit from the splash screen removes it from the back stack
        navController.navigate(Screen.Auth.route) {
            popUpTo(Screen.Splash.route) { inclusive = true }
        }
    }
}
