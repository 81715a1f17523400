/*
 * A no-argument callback that navigates to the relations route for whatever role it was
 * constructed with.
 */
package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

class NavigateToRelationsFromMain(
  private val navController: NavHostController,
  private val role: String
) : Function0<Unit> {
  override fun invoke(): Unit =
      navController.navigate(Screen.Relations.route(role))
}
