package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.SettingsScreen

class SyriLorNav2_8(
  private val navController: NavHostController
) {
  @Composable
  operator fun invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
  ) {
                // The order is positional: back, profile, subscription, then relations as parent.
                SettingsScreen(
                  SyriLorNav2_8_1(navController),
                  SyriLorNav2_8_2(navController),
                  SyriLorNav2_8_3(navController),
                  SyriLorNav2_8_4(navController)
                )
  }

}
