package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.NotificationScreen

class SyriLorNav2_9(
  private val navController: NavHostController,
  private val userIdDelegate: State<Int>
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
  ) {
                // Reading the State here recomposes this screen when the user id changes.
                NotificationScreen(SyriLorNav2_9_1(navController), userIdDelegate.value)
  }

}
