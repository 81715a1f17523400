/*
 * Lets the user edit their name, and shows their stored phone. User id, phone and name come from
 * SettingsDataStore flows, and an editable copy of the name is kept in local state. Save sends the
 * name to the gateway and writes it locally only if the gateway call returns true. Logout clears
 * the whole store and then calls onLogout.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.domain.LocalizationManager
import kotlinx.coroutines.launch

/**
 * The stored phone and name. A changed name is saved on the gateway and locally; logout clears
 * the stored session before onLogout runs.
 */
@Composable
fun ProfileScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SettingsDataStore for this composition instead of building a new one on
    // each recomposition.
    val settings = remember { SettingsDataStore(context) }
    val scope = rememberCoroutineScope()
    // Id 0 and empty strings are shown until the store's flows emit their first values.
    val userId by settings.userIdFlow.collectAsState(initial = 0)
    val phone by settings.userPhoneFlow.collectAsState(initial = "")
    val storedName by settings.userNameFlow.collectAsState(initial = "")
    var name by remember { mutableStateOf("") }
    // Keyed on storedName, this copies the stored name into the field on each change. After a
    // successful save, that makes name equal storedName again and disables Save.
    LaunchedEffect(storedName) { name = storedName }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Text(
            "← ${LocalizationManager.t("back", "Назад")}",
            modifier = Modifier.clickable { onBack() }.padding(bottom = 24.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(LocalizationManager.t("profile", "Профиль"), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Text("${LocalizationManager.t("phone")}: $phone")
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(LocalizationManager.t("name")) }
        )
        Spacer(Modifier.height(12.dp))
        // Enabled only while the field differs from the stored name. For example, with "Анна"
        // stored, typing "Аня" enables Save and typing "Анна" back disables it.
        Button(
            onClick = {
                scope.launch {
                    // Gateway first; if it does not return true, nothing is stored and the button
                    // stays enabled. The unchanged id and phone are written back alongside the new
                    // name.
                    if (GatewayApi.updateProfile(userId, name)) settings.saveUserData(userId, phone, name)
                }
            },
            enabled = name != storedName,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Сохранить") }
        Spacer(Modifier.height(24.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    // clearAll is awaited in the same coroutine, so onLogout runs only after the
                    // stored session is gone.
                    settings.clearAll()
                    onLogout()
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Выйти") }
    }
}
