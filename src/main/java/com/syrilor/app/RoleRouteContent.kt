/*
 * Composable body for the role destination: it shows the role screen and gives it a callback that
 * takes a role and opens that role's relations screen.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.syrilor.app.ui.RoleScreen

internal class RoleRouteContent(private val navController: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        RoleScreen(onNavigateToRelations = NavigateToRelations(navController))
    }
}
