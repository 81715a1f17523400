/*
 * Draws the subscription screen with one callback that pops the back stack, returning to whichever
 * screen opened subscription.
 */
package com.syrilor.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.syrilor.app.ui.SubscriptionScreen

internal class SubscriptionComposable(private val navController: NavHostController) {
    @Composable
    fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        SubscriptionScreen(PopBackStackAction(navController));
    }
}
