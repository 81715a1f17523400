/*
 * A no-argument callback that navigates the held controller to Screen.Subscription.route on each
 * call.
 */
package com.syrilor.app

import androidx.navigation.NavHostController
import com.syrilor.app.navigation.Screen

class NavigateToSubscription(
  private val navController: NavHostController
) : Function0<Unit> {
  override fun invoke(): Unit = navController.navigate(Screen.Subscription.route)
}
