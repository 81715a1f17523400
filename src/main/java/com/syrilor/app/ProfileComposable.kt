/*
 * Draws the profile screen with a back action and a callback that opens auth after clearing main,
 * inclusive, from the back stack.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.ProfileScreen

internal class ProfileComposable(private val navController: NavHostController) {
    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        ProfileScreen(PopBackStackAction(navController), NavigateToAuthClearingMain(navController));
    }
}
