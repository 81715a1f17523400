/*
 * A fixed, centred screen that asks for location access, with an explanation and two full-width
 * buttons. It keeps no state and requests nothing itself: both buttons just call the caller's
 * lambdas, so the caller decides what granting or skipping does.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Asks for location access: onRequest asks the system, onDismiss goes on without it. */
@Composable
fun PermissionScreen(onRequest: () -> Unit, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("Разрешите доступ к геолокации", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text("Близкие и помощники увидят, где вы, когда вы нажмёте SOS.")
        Spacer(Modifier.height(24.dp))
        // The filled button is the request and the outlined one below it is the skip, each filling
        // the width.
        Button(onClick = onRequest, modifier = Modifier.fillMaxWidth()) { Text("Разрешить") }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Не сейчас") }
    }
}
