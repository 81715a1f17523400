/*
 * Draws the splash screen with three separate callbacks leading to auth, role and main, each bound
 * to the same navigation controller passed in here.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.SplashScreen

internal class SplashComposable(private val navController: NavHostController) {
    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        SplashScreen(NavigateToAuthFromSplash(navController), NavigateToRoleFromSplash(navController), NavigateToMainFromSplash(navController))
    }
}
