/*
 * Navigation options that pop the relations route and everything above it before the new
 * destination is pushed.
 */
package com.syrilor.app

import androidx.navigation.NavOptionsBuilder

import com.syrilor.app.navigation.Screen

internal object RelationsPopUpOptions : (NavOptionsBuilder) -> Unit {

    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo(Screen.Relations.route, RelationsPopUpToInclusive)
    }
}
