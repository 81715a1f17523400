/*
 * Callback that opens the role's main screen and first pops the relations screen and everything
 * above it from the back stack.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

import com.syrilor.app.navigation.Screen

internal class NavigateToMainFromRelations(
    private val navController: NavHostController,
    private val role: String
) : () -> Unit {

    override fun invoke() {
        navController.navigate(
            Screen.Main.route(role),
            RelationsPopUpOptions
        )
    }
}
