/*
 * Popup rule that leaves the popUpTo target itself on the back stack.
 */
package com.syrilor.app

import androidx.navigation.PopUpToBuilder

internal object PanicPopUpToExclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = false
    }
}
