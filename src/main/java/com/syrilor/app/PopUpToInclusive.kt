/*
 * popUpTo setting that also removes the target destination itself.
 */
package com.syrilor.app

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(it: PopUpToBuilder) {
        it.inclusive = true;
    }
}
