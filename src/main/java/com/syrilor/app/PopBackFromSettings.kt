/*
 * Callback that navigates back by popping the controller's back stack.
 */
package com.syrilor.app

import androidx.navigation.NavHostController

class PopBackFromSettings(
  private val navController: NavHostController
) : Function0<Unit> {
  override fun invoke() {
    navController.popBackStack()
  }
}
