/*
 * Takes a role, opens that role's relations screen, and pops the role screen and everything above
 * it from the back stack.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

import com.syrilor.app.navigation.Screen

internal class NavigateToRelations(private val navController: NavHostController) : (String) -> Unit {

    override fun invoke(role: String) {
        navController.navigate(
            Screen.Relations.route(role),
            RolePopUpOptions
        )
    }
}
