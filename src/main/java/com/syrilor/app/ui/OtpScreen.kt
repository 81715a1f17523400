/*
 * Runs a one-time-code confirmation screen. The user first picks Telegram or SMS, then types a
 * code, and validateCode compares it with the initialCode the caller passed in. Remembered Compose
 * state drives the screen: selectedMethod chooses which branch of the when is drawn, codeSent and
 * resendTimer step the SMS flow, and showError raises the error dialog. On a match the user's id,
 * phone and name are saved through SettingsDataStore in a coroutine, and control leaves through
 * onNewUser or onExistingUser. The SMS path asks GatewayApi to send a code, then counts down 120
 * seconds before another send is allowed.
 */
package com.syrilor.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun OtpScreen(
    userId: Int,
    initialCode: String?,
    isNewUser: Boolean,
    phone: String,
    name: String,
    onNewUser: () -> Unit,
    onExistingUser: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Null means no method has been picked yet; the buttons below set it only to "telegram" or
    // "sms", the two keys the when matches.
    var selectedMethod by remember { mutableStateOf<String?>(null) }
    // One otpCode backs both the Telegram and the SMS text fields, and while it is blank the
    // confirm buttons stay disabled.
    var otpCode by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    // Seconds left before a resend is allowed; 0 means resend is enabled.
    var resendTimer by remember { mutableStateOf(0) }
    var showError by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // remember keeps a single SettingsDataStore across recompositions instead of building a new
    // one each time the screen redraws.
    val settings = remember { SettingsDataStore(context) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("← Назад", modifier = Modifier.clickable { onBack() }.padding(bottom = 24.dp))

        when (selectedMethod) {
            null -> {
                Text("Способ подтверждения:", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(16.dp))
                Button({ selectedMethod = "telegram" }, Modifier.fillMaxWidth()) { Text("📱 Telegram") }
                Spacer(Modifier.height(12.dp))
                Button({ selectedMethod = "sms" }, Modifier.fillMaxWidth()) { Text("📨 SMS") }
            }

            "telegram" -> {
                Text("Введите код из Telegram", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Получить код в Telegram",
                    modifier = Modifier.clickable {
                        // Opens the Telegram link with an ACTION_VIEW intent from the
                        // composition's context, so the user fetches the code there and comes back
                        // to type it.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_otp_bot"))
                        )
                    },
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = otpCode,
                    onValueChange = { otpCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код") }
                )
                Spacer(Modifier.height(16.dp))
                // The trailing lambda becomes validateCode's onError, so a wrong code only opens
                // the dialog and leaves the typed text in place.
                Button(
                    onClick = {
                        validateCode(
                            scope, onExistingUser, onNewUser,
                            initialCode, isNewUser, userId, otpCode, settings, phone, name
                        ) { showError = true }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = otpCode.isNotBlank()
                ) { Text("Подтвердить") }
            }

            "sms" -> {
                // Before the first send only this button shows; setting codeSent switches later
                // recompositions to the code entry view.
                if (!codeSent) {
                    Button(
                        onClick = {
                            codeSent = true
                            resendTimer = 120
                            scope.launch {
                                // The countdown starts only after sendSmsCode returns, because
                                // both run in the same coroutine; the job belongs to
                                // rememberCoroutineScope and is cancelled when the screen leaves
                                // composition.
                                GatewayApi.sendSmsCode(userId)
                                // Count the resend delay down one second at a time
                                while (resendTimer > 0) {
                                    // Each pass waits about one second, so a start value of 120
                                    // gives roughly two minutes of ticks, and every decrement
                                    // recomposes the resend label.
                                    delay(1000)
                                    resendTimer--
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("📨 Отправить SMS") }
                } else {
                    Text("Введите код из SMS", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = otpCode,
                        onValueChange = { otpCode = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Код") }
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = {
                            validateCode(
                                scope, onExistingUser, onNewUser,
                                initialCode, isNewUser, userId, otpCode, settings, phone, name
                            ) { showError = true }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = otpCode.isNotBlank()
                    ) { Text("Подтвердить") }
                    Spacer(Modifier.height(16.dp))
                    // Resend repeats the first send: it resets the timer to 120 and launches a
                    // fresh send-and-countdown job, and it is enabled only once resendTimer
                    // reaches 0.
                    Button(
                        onClick = {
                            codeSent = true
                            resendTimer = 120
                            scope.launch {
                                GatewayApi.sendSmsCode(userId)
                                while (resendTimer > 0) { delay(1000); resendTimer-- }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = resendTimer == 0
                    ) {
                        // With resendTimer at 45 the label shows the wait with 45 seconds; once it
                        // reaches 0 it offers to send again.
                        Text(if (resendTimer == 0) "Отправить повторно" else "Повторно через ${resendTimer} сек")
                    }
                }
            }
        }
    }

    // The dialog sits over the column while showError is true, and both dismissing it and pressing
    // OK clear the flag.
    if (showError) {
        AlertDialog(
            onDismissRequest = { showError = false },
            confirmButton = { Button({ showError = false }) { Text("ОК") } },
            title = { Text("Ошибка") },
            text = { Text("Неверный код") }
        )
    }
}

/**
 * The when branch compares inputCode with initialCode by equality. A null initialCode can never
 * equal the non-null inputCode, so in that case every entry goes to onError.
 */
private fun validateCode(
    scope: CoroutineScope,
    onExistingUser: (Int) -> Unit,
    onNewUser: () -> Unit,
    initialCode: String?,
    isNewUser: Boolean,
    userId: Int,
    inputCode: String,
    settings: SettingsDataStore,
    phone: String,
    name: String,
    onError: () -> Unit
) {
    when (inputCode) {
        initialCode -> {
            // The save is launched as a coroutine, and the navigation callback on the next line
            // runs at once without waiting for the save to finish.
            scope.launch { settings.saveUserData(userId, phone, name) }
            // isNewUser picks the exit path, and only the existing-user callback receives userId.
            if (isNewUser) onNewUser() else onExistingUser(userId)
        }
        else -> onError()
    }
}
