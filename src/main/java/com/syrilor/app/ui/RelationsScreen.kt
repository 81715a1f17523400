/*
 * Compose screen for managing the signed-in user's relatives: it reads the user id from
 * SettingsDataStore, loads the relation list through GatewayApi, adds a relative by phone number
 * and removes one after confirmation. All screen state is held in remembered Compose state: the
 * relation list, the phone field, an optional info message and an optional id pending deletion.
 * The two optional values drive dialogs drawn after the main Column, so each dialog appears
 * whenever its value is non-null and closes when it is set back to null.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.data.remote.RelationItem
import kotlinx.coroutines.launch

@Composable
fun RelationsScreen(
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    val ctx = LocalContext.current
    // remember keeps one SettingsDataStore for the life of this composition instead of building a
    // new one on every recomposition.
    val settings = remember { SettingsDataStore(ctx) }
    val scope = rememberCoroutineScope()

    // Until the flow emits, userId is 0, so any request made before then is sent with 0.
    val userId by settings.userIdFlow.collectAsState(initial = 0)

    var relativePhone by remember { mutableStateOf("") }
    // Always replaced as a whole list (load, reload after add, filtered after delete), never
    // mutated in place, so Compose sees each change.
    var relations by remember { mutableStateOf<List<RelationItem>>(emptyList()) }

    var modalMessage by remember { mutableStateOf<String?>(null) }
    // Holds the id of the relation awaiting confirmation; null means no delete dialog.
    var confirmDeleteId by remember { mutableStateOf<Int?>(null) }

    // Reload relations whenever the user id changes
    LaunchedEffect(userId) {
        // Keyed on userId, so this first runs with the initial 0 and is cancelled and restarted
        // when the stored id arrives; the result overwrites the list.
        relations = GatewayApi.getRelations(userId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Common.MediumPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "← Назад",
            modifier = Modifier.clickable { onBack() }.padding(bottom = 24.dp),
            style = MaterialTheme.typography.bodyLarge
        )

        Text(text = "Связи (родные / близкие)", style = MaterialTheme.typography.headlineSmall)

        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = relativePhone,
            onValueChange = {
                // Only digits
                relativePhone = it.filter(Char::isDigit)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Телефон родного/близкого") }
        )

        Spacer(Modifier.height(12.dp))

        Button(
            modifier = Modifier.fillMaxWidth(),
            enabled = relativePhone.length >= 5,
            onClick = {
                scope.launch {
                    val resp = GatewayApi.addRelative(userId, relativePhone)
                    // A null response is treated as a server failure: an error message is shown
                    // and nothing else changes.
                    if (resp == null) {
                        modalMessage = "Ошибка сервера. Попробуйте позже."
                        return@launch
                    }
                    // A missing key gives null.
                    val status = resp["user_status"]
                    val relativeId = resp["relative_id"]?.toIntOrNull()
                    // Only "found" reloads the list and clears the field; "not_found" shows a
                    // registration prompt and keeps the typed phone; any other value, including a
                    // missing key, gives a generic failure message.
                    if (status == "not_found") {
                        modalMessage = "Пользователю необходимо зарегистрироваться"
                    } else if (status == "found") {
                        modalMessage = "Пользователь найден. Добавлен в близкие"
                        // The list is fetched again from the server rather than updated locally.
                        relations = GatewayApi.getRelations(userId)
                        relativePhone = ""
                    } else {
                        modalMessage = "Не удалось добавить. Попробуйте позже."
                    }
                }
            }
        ) { Text("Добавить") }

        Spacer(Modifier.height(24.dp))

        // The header and list are hidden entirely when there are no relations.
        if (relations.isNotEmpty()) {
            Text(text = "Ваши близкие:", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            relations.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(text = "• ${item.fullName} (${item.phone})", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        text = "Удалить",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.clickable { confirmDeleteId = item.id }
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }

        Button(modifier = Modifier.fillMaxWidth(), onClick = onDone) {
            Text("Далее")
        }
    }

    // OK and dismissing both clear the message, which hides the dialog.
    modalMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { modalMessage = null },
            confirmButton = {
                Button(onClick = { modalMessage = null }) { Text("OK") }
            },
            title = { Text("Информация") },
            text = { Text(msg) }
        )
    }

    confirmDeleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { confirmDeleteId = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Runs in the screen's coroutine scope, so it is cancelled if the screen
                        // leaves composition.
                        val ok = GatewayApi.removeRelation(userId, id)
                        if (ok) {
                            // On success the item is removed locally by id without a reload; on
                            // failure the list is left as it was and no message is shown.
                            relations = relations.filterNot { it.id == id }
                        }
                        // Cleared after the call in both outcomes, so the dialog stays open until
                        // the request finishes.
                        confirmDeleteId = null
                    }
                }) { Text("Удалить") }
            },
            dismissButton = {
                Button(onClick = { confirmDeleteId = null }) { Text("Отмена") }
            },
            title = { Text("Удаление") },
            text = { Text("Удалить связь?") }
        )
    }
}
