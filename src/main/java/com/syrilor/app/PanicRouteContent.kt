/*
 * Composes the panic destination: it takes the role from the back-stack entry and passes
 * PanicScreen that role, a pop-back callback, the current user id and the settings.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.ui.PanicScreen

class PanicRouteContent(
  private val settings: SettingsDataStore,
  private val userIdState: State<Int>,
  private val navController: NavHostController
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
  ) {
                // A missing arguments bundle or "role" key falls back to "child".
                val role = backStackEntry.arguments?.getString("role") ?: "child"
                PanicScreen(role, PopBackFromPanic(navController), userIdState.value, settings)
  }

}
