/*
 * Draws the auth screen as a navigation destination, giving it a callback that opens the OTP route
 * built from user id, code, new-user flag, phone and name.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.AuthScreen

internal class AuthComposable(private val navController: NavHostController) {
    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        AuthScreen(AuthToOtp(navController));
    }
}
