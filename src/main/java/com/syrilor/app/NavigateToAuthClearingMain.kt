/*
 * Callback that opens the auth route after popping the back stack up to and including main.
 */
package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

internal class NavigateToAuthClearingMain(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Auth.route, PopUpToMainOptions);
    }
}
