/*
 * Lets the user choose one of three roles, saves it and then opens relations for it. The buttons
 * come from a fixed list that pairs a stored key with a Russian label. A tap saves the key in
 * SettingsDataStore, then passes that same key to onNavigateToRelations.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilor.app.data.datastore.SettingsDataStore
import kotlinx.coroutines.launch

/**
 * The user picks a role; it is saved as the user's role, then relations open for that role.
 */
@Composable
fun RoleScreen(onNavigateToRelations: (String) -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsDataStore(context) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("Кто вы?", style = MaterialTheme.typography.headlineSmall)
        // Only the first value of each pair is saved and passed on; the second is just the button
        // text. For example, tapping "Родитель" saves and sends "parent".
        listOf("child" to "Ребёнок", "parent" to "Родитель", "helper" to "Помощник").forEach { (role, title) ->
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    scope.launch {
                        // saveUserRole is awaited, so the role is stored before
                        // onNavigateToRelations runs. Each tap starts its own save and navigation.
                        settings.saveUserRole(role)
                        onNavigateToRelations(role)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(title) }
        }
    }
}
