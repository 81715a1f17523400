/*
 * Navigation options that pop the back stack up to and including the auth route.
 */
package com.syrilor.app

import androidx.navigation.NavOptionsBuilder
import com.syrilor.app.navigation.Screen

internal object PopUpToAuthOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(it: NavOptionsBuilder) {
        it.popUpTo(Screen.Auth.route, PopUpToInclusive);
    }
}
