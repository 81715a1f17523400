/*
 * Composable body for the relations destination: it reads the role from the entry's arguments and
 * wires the relations screen's back and done callbacks to navigation.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syrilor.app.ui.RelationsScreen

internal class RelationsRouteContent(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Uses "child" when the entry has no arguments or no role key, so the done callback always
        // gets a role.
        val role = backStackEntry.arguments?.getString("role") ?: "child"
        RelationsScreen(
            onBack = PopBackStack(navController),
            onDone = NavigateToMainFromRelations(navController, role)
        )
    }
}
