/*
 * Shows a stateless alarm layout with a title, placeholder text and one full-width button, and
 * leaves it only by calling the caller's onFinished.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AlarmScreen(onFinished: () -> Unit) {
    // MediumPadding is 16.dp and is applied after fillMaxSize, so the content is inset from all
    // four screen edges.
    Column(Modifier.fillMaxSize().padding(Common.MediumPadding)) {
        Text("Экран тревоги (SOS)", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Text("Видео / подключившиеся / кнопки (заглушка)")
        Spacer(Modifier.height(16.dp))
        // onFinished is passed straight in as the click handler, so any navigation away happens in
        // the caller.
        Button(onClick = onFinished, modifier = Modifier.fillMaxWidth()) {
            Text("Завершить")
        }
    }
}
