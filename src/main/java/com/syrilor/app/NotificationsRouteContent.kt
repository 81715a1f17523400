/*
 * Renders the notifications destination, giving NotificationScreen a callback that pops one back
 * stack entry, plus the current user id.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.NotificationScreen

class NotificationsRouteContent(
  private val navController: NavHostController,
  private val userIdState: State<Int>
) {
  /**
   * The back callback is rebuilt on each recomposition and holds only the controller.
   */
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
  ) {
                // Reading the State here recomposes this screen when the user id changes.
                NotificationScreen(PopBackFromNotifications(navController), userIdState.value)
  }

}
