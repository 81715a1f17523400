/*
 * Opens the panic route with the role appended as a path segment, clearing entries above that
 * role's main screen.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

import com.syrilor.app.navigation.Screen

internal class NavigateToPanic(
    private val navController: NavHostController,
    private val role: String
) : () -> Unit {

    override fun invoke() {
        navController.navigate(
            "${Screen.Panic.route}/$role",
            PanicMainNavOptions(role)
        )
    }
}
