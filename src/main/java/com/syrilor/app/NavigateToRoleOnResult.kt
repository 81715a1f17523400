/*
 * Same move to role with auth popped inclusively, shaped as a one-Int callback whose value is
 * ignored.
 */
package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

internal class NavigateToRoleOnResult(private val navController: NavHostController) : (Int) -> Unit {
    override fun invoke(it: Int) {
        navController.navigate(Screen.Role.route, PopUpToAuthOptions);
    }
}
