/*
 * Builds the Main destination. On each composition it reads the role and user id, then passes them
 * to MainScreen along with one callback object per action. Every callback wraps the shared
 * NavHostController. The alarm callback also gets the scope, the settings, the role and the user
 * id State itself.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.ui.MainScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Holds only values that stay fixed for the destination's life; the role comes from each back
 * stack entry instead.
 */
class MainRouteContent(
  private val settings: SettingsDataStore,
  private val fromVoice: Boolean,
  private val userIdState: State<Int>,
  private val navController: NavHostController,
  private val scope: CoroutineScope
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
  ) {
                // A missing "role" argument falls back to "child".
                val role = backStackEntry.arguments?.getString("role") ?: "child"
                // Reading the State here recomposes this screen when the user id changes.
                val userId = userIdState.value
                // The arguments are positional and must follow MainScreen's order: role, userId,
                // settings, fromVoice, then the settings, alarm, notifications, panic and
                // relations callbacks. New callback objects are created on every recomposition.
                MainScreen(
                  role,
                  userId,
                  settings,
                  fromVoice,
                  NavigateToSettings(navController),
                  PanicAlarmAction(scope, settings, navController, role, userIdState),
                  NavigateToNotifications(navController),
                  NavigateToPanic(navController, role),
                  NavigateToRelationsFromMain(navController, role)
                )
  }

}
