package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

/**
 * Opens Role when the stored user has no role yet.
 */
internal class NavigateToRoleFromSplash(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        // Every exit from the splash screen removes it from the back stack
        navController.navigate(Screen.Role.route) {
            popUpTo(Screen.Splash.route) { inclusive = true }
        }
    }
}
