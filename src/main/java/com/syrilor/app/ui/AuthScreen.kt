/*
 * Builds the sign-in screen in Jetpack Compose: a digit-only phone field, a name field, a policy
 * checkbox whose label opens an external viewer, a language picker and a login button. The phone,
 * name and checkbox values live in remembered state, while labels come from LocalizationManager
 * and are looked up again on every recomposition. A Firebase messaging token is fetched once in
 * the background and later sent with the phone and name through GatewayApi. On a non-null gateway
 * reply, control leaves the screen through onLoginSuccess, which gets the reply's user id, code
 * and new-user flag plus the entered phone and name.
 */
package com.syrilor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.messaging.FirebaseMessaging
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.domain.LocalizationManager
import com.syrilor.app.domain.reloadLocalization
import kotlinx.coroutines.launch

/**
 * Stateless phone field: the caller owns the value, and every edit is passed back with non-digits
 * removed, so pasting "+7 (701) 22" reports "770122". The phone keyboard may offer symbols such as
 * "+", but the filter drops them. The placeholder is looked up on each recomposition, so it
 * follows a language change.
 */
@Composable
fun PhoneInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    TextField(
        value = value,
        onValueChange = { newValue ->
            // Keep only the digits the user typed
            val input = newValue.filter { it.isDigit() }
            onValueChange(input)
        },
        modifier = modifier,
        placeholder = { Text(LocalizationManager.t("phone")) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Phone
        ),
        singleLine = true
    )
}

/**
 * The screen does no navigation itself; the callback runs only after the gateway returns a
 * non-null reply.
 */
@Composable
fun AuthScreen(
    onLoginSuccess: (userId: Int, code: String, isNewUser: Boolean, phone: String, name: String) -> Unit
) {
    val map by LocalizationManager.map.collectAsState()
    var phone by remember { mutableStateOf("") }

    var name by remember { mutableStateOf("") }

    var policy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds the messaging token once the fetch succeeds; until then, or if the fetch fails, it
    // keeps its initial value, and that is what the login request sends.
    var fcmToken by remember { mutableStateOf("") }

    // Keyed on Unit, so the token is requested only when this screen first enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            fcmToken = token
        }
    }

    // Reading the current language subscribes this composable to language changes, so the
    // LocalizationManager.t labels below are recomputed and the matching radio button shows as
    // selected.
    val currentLang by LocalizationManager.currentLang.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = LocalizationManager.t("login"),
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(Modifier.height(24.dp))

        PhoneInputField(
            value = phone,
            onValueChange = { phone = it },
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(LocalizationManager.t("name")) }
        )

        Spacer(Modifier.height(12.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Ticking this is required, together with a non-empty phone, before the login button
            // is enabled.
            Checkbox(checked = policy, onCheckedChange = { policy = it })
            Text(
                text = LocalizationManager.t("auth_agree"),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clickable {
                        // Opens the policy page in whichever app handles ACTION_VIEW for the link,
                        // started from the composable's context.
                        val intent =
                            Intent(Intent.ACTION_VIEW).apply {
                                data =
                                    Uri.parse("https://kidsafety.example/privacy/")
                            }
                        context.startActivity(intent)
                    }
            )
        }

        Spacer(Modifier.height(24.dp))

        Text(
            text = LocalizationManager.t("choose_lang", "Выберите язык"),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Only this option saves and sets the language here: it stores "auto", marks "auto" as
        // current, then loads strings for the language that detectSystemLanguage returns, so the
        // "auto" row stays selected while the text appears in the system language.
        LanguageOptionAuth(
            title = LocalizationManager.t(
                "lang_auto",
                "Из настроек телефона"
            ),
            lang = "auto",
            selected = currentLang == "auto",
            onClick = {
                scope.launch {
                    LocalizationStorage.saveLanguage(context, "auto")
                    LocalizationManager.setCurrentLang("auto")
                    val systemLang =
                        detectSystemLanguage(context)
                    reloadLocalization(
                        context,
                        systemLang
                    )
                }
            }
        )

        // The fixed options pass only their code to reloadLocalization; unlike "auto", they do not
        // call saveLanguage or setCurrentLang directly here.
        LanguageOptionAuth(
            title = "Русский",
            lang = "ru",
            selected = currentLang == "ru",
            onClick = { scope.launch { reloadLocalization(context, "ru") } }
        )
        LanguageOptionAuth(
            title = "Қазақша",
            lang = "kz",
            selected = currentLang == "kz",
            onClick = { scope.launch { reloadLocalization(context, "kz") } }
        )
        LanguageOptionAuth(
            title = "English",
            lang = "en",
            selected = currentLang == "en",
            onClick = { scope.launch { reloadLocalization(context, "en") } }
        )

        Spacer(Modifier.height(24.dp))

        // Because phone holds only digits, isNotBlank here means at least one digit was typed; the
        // name is never checked and may be empty.
        Button(
            onClick = {
                scope.launch {
                    // Sends phone, name and token as they are at the moment of the press, so a
                    // token that arrives later is not included.
                    val resp = GatewayApi.sendAuthRequest(
                        phone,
                        name,
                        fcmToken
                    )
                    // A null reply leaves the user on this screen with no message; only a non-null
                    // reply reaches onLoginSuccess.
                    if (resp != null) {
                        onLoginSuccess(
                            resp.userId,
                            resp.code,
                            resp.isNewUser,
                            phone,
                            name
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = phone.isNotBlank() && policy
        ) {
            Text(LocalizationManager.t("login"))
        }
    }
}

/**
 * One language row: a tap anywhere on the row or on the radio button runs the same onClick, and
 * selected comes from the caller comparing currentLang with the option's code.
 */
@Composable
fun LanguageOptionAuth(
    title: String,
    lang: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(
            text = title,
            modifier = Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
