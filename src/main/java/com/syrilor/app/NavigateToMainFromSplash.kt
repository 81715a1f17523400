package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

/**
 * Opens Main for the stored role.
 */
internal class NavigateToMainFromSplash(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(role: String) {
        // Every exit from the splash screen removes it from the back stack
        navController.navigate(Screen.Main.route(role)) {
            popUpTo(Screen.Splash.route) { inclusive = true }
        }
    }
}
