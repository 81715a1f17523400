/*
 * Navigation options that reuse a top entry and pop everything above the role's main screen,
 * keeping that screen on the stack.
 */
package com.syrilor.app

import androidx.navigation.NavOptionsBuilder

import com.syrilor.app.navigation.Screen

internal class PanicMainOptions(private val role: String) : (NavOptionsBuilder) -> Unit {

    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
        builder.popUpTo(Screen.Main.route(role), MainPopUpToExclusive)
    }
}
