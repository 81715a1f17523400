/*
 * Callback that opens the role route after popping everything up to and including auth.
 */
package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

internal class NavigateToRole(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate(Screen.Role.route, PopUpToAuthOptions);
    }
}
