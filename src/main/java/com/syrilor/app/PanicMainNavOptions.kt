/*
 * Navigation options for the panic route: reuse a panic entry already on top, and pop everything
 * above the role's main screen while keeping it.
 */
package com.syrilor.app

import androidx.navigation.NavOptionsBuilder

import com.syrilor.app.navigation.Screen

internal class PanicMainNavOptions(private val role: String) : (NavOptionsBuilder) -> Unit {

    override fun invoke(builder: NavOptionsBuilder) {
        builder.launchSingleTop = true
        builder.popUpTo(Screen.Main.route(role), PanicPopUpToExclusive)
    }
}
