/*
 * Draws the OTP screen from the string arguments of its back-stack entry, and binds two role
 * callbacks and a back action to the same controller.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.OtpScreen

internal class OtpComposable(private val navController: NavHostController) {
    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing id becomes 0, but a non-numeric one makes toInt throw.
        val userId = backStackEntry.arguments?.getString("userId")?.toInt() ?: 0
        val code = backStackEntry.arguments?.getString("code")
        // Only the exact text "true" counts as a new user; a missing value yields false.
        val isNewUser = backStackEntry.arguments?.getString("isNewUser") == "true"
        val phone = backStackEntry.arguments?.getString("phone") ?: ""
        val nameParam = backStackEntry.arguments?.getString("name") ?: ""
        OtpScreen(userId, code, isNewUser, phone, nameParam, NavigateToRole(navController), NavigateToRoleOnResult(navController), PopBackStackAction(navController))
    }
}
