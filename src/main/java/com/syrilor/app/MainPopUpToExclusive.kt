/*
 * Popup rule that keeps the popUpTo target destination itself on the back stack.
 */
package com.syrilor.app

import androidx.navigation.PopUpToBuilder

internal object MainPopUpToExclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = false
    }
}
