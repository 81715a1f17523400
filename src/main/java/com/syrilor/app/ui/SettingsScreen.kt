/*
 * Builds the settings screen: rows that open the profile, subscription and relations screens, a
 * voice-command row, and a radio list of interface languages. The voice-command row opens a dialog
 * that first checks whether either of two fixed assistant packages is installed, and offers a
 * phrase field and a save button only when one is. Saving goes through four steps in order: it
 * updates the screen state, stores the phrase through VoiceCommandStorage, publishes a dynamic
 * shortcut to MainActivity, and then tries to open the assistant's shortcut settings. The language
 * rows call LocalizationManager.setLanguage in a coroutine, and the selected radio follows
 * LocalizationManager.currentLang collected as Compose state.
 */
package com.syrilor.app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrilor.app.MainActivity
import com.syrilor.app.domain.LocalizationManager
import kotlinx.coroutines.launch

/**
 * Returns true once any listed package is found. getPackageInfo throws when a package is not
 * installed, and any exception counts as not installed. A flags value of 0 asks for no extra
 * package details.
 */
fun isAssistantAvailable(context: Context): Boolean {
    val pm = context.packageManager
    val assistants = listOf(
        "com.google.android.googlequicksearchbox",
        "com.google.android.apps.bard"
    )

    return assistants.any {
        try {
            pm.getPackageInfo(it, 0)
            true
        } catch (e: Exception) {
            false
        }
    }
}

/**
 * Publishes a single dynamic shortcut under the fixed id sos_voice_shortcut. Saving a new phrase
 * therefore replaces the shortcut rather than adding a second one.
 */
fun createVoiceShortcut(context: Context, phrase: String) {
    val shortcutManager = context.getSystemService(ShortcutManager::class.java)

    // The SOS_ACTION action and the from_voice extra travel with the launch for MainActivity to
    // read. NEW_TASK together with CLEAR_TASK starts the activity in a fresh task and drops
    // whatever that task held before.
    val intent = Intent(context, MainActivity::class.java).apply {
        action = "SOS_ACTION"
        putExtra("from_voice", true)
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
    }

    // The phrase becomes the short label, and the long label adds a fixed prefix to it. Rank 1
    // sets the shortcut's order among the app's dynamic shortcuts.
    val shortcut = ShortcutInfo.Builder(context, "sos_voice_shortcut")
        .setShortLabel(phrase)
        .setLongLabel("SOS команда: $phrase")
        .setCategories(setOf("com.google.android.gms.actions.SEARCH_ACTION"))
        .setIcon(Icon.createWithResource(context, android.R.drawable.ic_btn_speak_now))
        .setIntent(intent)
        .setRank(1)
        .build()

    shortcutManager.pushDynamicShortcut(shortcut)
}

/**
 * Tries a deep link to the assistant's shortcut settings first. If no activity accepts it,
 * startActivity throws and the generic voice-command action is started instead.
 */
fun openAssistantSettings(context: Context) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("googleassistant://settings/shortcuts")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        val generalIntent = Intent("android.intent.action.VOICE_COMMAND")
        context.startActivity(generalIntent)
    }
}

/**
 * The text field starts from the saved phrase, or empty when none exists. assistantAvailable stays
 * null until the check finishes, so the dialog body has three states: checking, missing and ready.
 */
@Composable
fun VoiceCommandDialog(
    voiceCommand: String?,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    val context = LocalContext.current
    var text by remember { mutableStateOf(voiceCommand ?: "") }
    var assistantAvailable by remember { mutableStateOf<Boolean?>(null) }

    // Keyed on Unit, the check runs once each time the dialog enters composition, not on every
    // recomposition. Closing and reopening the dialog checks again.
    LaunchedEffect(Unit) {
        assistantAvailable = isAssistantAvailable(context)
    }

    AlertDialog(
        onDismissRequest = onDismiss,

        confirmButton = {
            if (assistantAvailable == true) {
                // Without an available assistant there is no save button, so only the dismiss
                // button can close the dialog.
                TextButton(
                    onClick = { onSave(text) },
                    // A shortcut needs a non-empty label.
                    enabled = text.isNotBlank()
                ) { Text("Сохранить") }
            }
        },

        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) { Text("Отмена") }
        },

        title = { Text("Голосовая команда") },

        text = {
            when (assistantAvailable) {

                // This text shows only during the first composition, before the effect has set a
                // value.
                null -> {
                    Text("Проверка ассистента…")
                }

                // The assistant is missing, so the body gives manual steps for turning it on and
                // no input is offered.
                false -> {
                    Text(
                        "Голосовой ассистент отключён.\n\n" +
                                "Чтобы включить:\n" +
                                "Настройки → Приложения → " +
                                "Помощник и голосовой ввод → " +
                                "Google Assistant / Gemini."
                    )
                }

                true -> {
                    Column {
                        Text("Введите фразу, которую вы будете произносить:")
                        Spacer(Modifier.height(12.dp))

                        // Each keystroke updates the text state, which recomposes both the field
                        // and the preview below it.
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            label = { Text("Фраза") }
                        )

                        Spacer(Modifier.height(12.dp))

                        // The preview interpolates the current text live, so an empty field still
                        // shows the surrounding sentence.
                        Text(
                            text = "После сохранения вы сможете сказать:\n«Окей Google, $text»",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    )
}

/**
 * Holds the dialog flag and the current phrase as remembered state. Language changes flow back in
 * through currentLang.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenRelations: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val currentLang by LocalizationManager.currentLang.collectAsState()

    var showVoiceDialog by remember { mutableStateOf(false) }
    // The stored phrase is read once, when the screen first composes. After that the in-memory
    // state is updated directly on save rather than reloaded.
    var voiceCommand by remember {
        mutableStateOf<String?>(VoiceCommandStorage.load(context))
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            "← ${LocalizationManager.t("back", "Назад")}",
            modifier = Modifier
                .clickable { onBack() }
                .padding(bottom = 24.dp),
            style = MaterialTheme.typography.bodyLarge
        )

        Text(
            LocalizationManager.t("settings_title", "Настройки"),
            style = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.Bold
            )
        )

        Spacer(Modifier.height(24.dp))

        SettingsItem(LocalizationManager.t("profile", "Профиль")) {
            onOpenProfile()
        }

        SettingsItem(LocalizationManager.t("subscription", "Подписка")) {
            onOpenSubscription()
        }

        SettingsItem(LocalizationManager.t("relations", "Связи")) {
            onOpenRelations()
        }

        Spacer(Modifier.height(32.dp))

        // A null phrase shows the word for off in the row label. After a save, the new phrase
        // appears here on the next recomposition.
        SettingsItem(
            "Голосовая команда (${voiceCommand ?: "выкл"})"
        ) {
            showVoiceDialog = true
        }

        // The dialog exists only while the flag is true, so its remembered text and availability
        // result are dropped on close.
        if (showVoiceDialog) {
            VoiceCommandDialog(
                voiceCommand = voiceCommand,
                onDismiss = { showVoiceDialog = false },
                onSave = { newPhrase ->
                    voiceCommand = newPhrase
                    VoiceCommandStorage.save(context, newPhrase)
                    createVoiceShortcut(context, newPhrase)
                    showVoiceDialog = false

                    scope.launch {
                        // This runs after the dialog has been hidden and the shortcut published,
                        // so the settings page opens over a closed dialog. openAssistantSettings
                        // does not itself suspend.
                        openAssistantSettings(context)
                    }
                }
            )
        }

        Spacer(Modifier.height(32.dp))

        Text(
            LocalizationManager.t("choose_lang", "Выберите язык"),
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.titleMedium
        )

        // Each option passes its code, and its radio is selected only when currentLang equals that
        // code. A currentLang outside these four codes leaves none selected.
        LanguageOption(
            LocalizationManager.t("lang_auto", "Из настроек телефона"),
            "auto",
            currentLang == "auto"
        ) {
            scope.launch {
                LocalizationManager.setLanguage(context, "auto")
            }
        }

        LanguageOption(
            "Русский",
            "ru",
            currentLang == "ru"
        ) {
            scope.launch {
                LocalizationManager.setLanguage(context, "ru")
            }
        }

        LanguageOption(
            "Қазақша",
            "kz",
            currentLang == "kz"
        ) {
            scope.launch {
                LocalizationManager.setLanguage(context, "kz")
            }
        }

        LanguageOption(
            "English",
            "en",
            currentLang == "en"
        ) {
            scope.launch {
                LocalizationManager.setLanguage(context, "en")
            }
        }
    }
}

/**
 * The clickable modifier comes before the padding, so the padded area also responds to taps across
 * the full row width.
 */
@Composable
fun SettingsItem(
    title: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
/**
 * The row and the radio button share one onClick, so tapping either the label or the button
 * selects the same language.
 */
@Composable
fun LanguageOption(
    title: String,
    lang: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = 12.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
