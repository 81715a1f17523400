package com.syrilor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Material theme: the default light colours and type. */
@Composable
fun SyrilorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
