/*
 * A no-argument callback that navigates to the relations route built for the "parent" role.
 */
package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

class NavigateToParentRelations(
  private val navController: NavHostController
) : Function0<Unit> {
  override fun invoke(): Unit = navController.navigate(Screen.Relations.route("parent"))
}
