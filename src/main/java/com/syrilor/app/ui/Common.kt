/*
 * Holds shared padding sizes, a preset padding Modifier and two colours as constants for the
 * screens.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object Common {
    val LargePadding = 32.dp
    val MediumPadding = 16.dp

    val ScreenModifier = Modifier.padding(LargePadding)

    val RedMain = Color(0xFFE53935)
    val GrayText = Color(0xFF757575)
}
