/*
 * Popup rule that also removes the popUpTo target itself from the back stack.
 */
package com.syrilor.app

import androidx.navigation.PopUpToBuilder

internal object RolePopUpToInclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
