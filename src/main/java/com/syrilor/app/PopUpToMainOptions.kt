/*
 * Navigation options that pop the back stack up to and including the main route.
 */
package com.syrilor.app

import androidx.navigation.NavOptionsBuilder
import com.syrilor.app.navigation.Screen

internal object PopUpToMainOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(it: NavOptionsBuilder) {
        it.popUpTo(Screen.Main.route, PopUpToInclusive);
    }
}
