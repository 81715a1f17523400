/*
 * Renders the settings destination. Every callback it gives SettingsScreen wraps the same
 * NavHostController: one pops back, and three push profile, subscription or relations.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.SettingsScreen

class SettingsRouteContent(
  private val navController: NavHostController
) {
  /**
   * Relations opens with the fixed role "parent", so no role argument is read from the back stack
   * entry.
   */
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
  ) {
                // The order is positional: back, profile, subscription, then relations as parent.
                SettingsScreen(
                  PopBackFromSettings(navController),
                  NavigateToProfile(navController),
                  NavigateToSubscription(navController),
                  NavigateToParentRelations(navController)
                )
  }

}
