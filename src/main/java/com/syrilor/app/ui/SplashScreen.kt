/*
 * Shows the launch screen while a one-time effect prepares localization and reads the stored
 * session. The effect takes the language from storage or the device locale and prefers a freshly
 * fetched localization XML over the saved copy. It feeds the parsed items to LocalizationManager
 * and then sets isLocalizationLoaded, so the tagline reads translations only once they are loaded.
 * It then keeps the screen up for at least two seconds and calls one of the three navigation
 * callbacks.
 */
package com.syrilor.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syrilor.app.R
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.domain.LocalizationManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

@Composable
fun SplashScreen(
    onNavigateToAuth: () -> Unit,
    onNavigateToRole: () -> Unit,
    onNavigateToMain: (String) -> Unit
) {
    val context = LocalContext.current
    // Kept across recompositions so the session flows are read from a single instance.
    val settings = remember { SettingsDataStore(context) }
    var isLocalizationLoaded by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once while the screen stays in composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val startTime = System.currentTimeMillis()

        // 1. Инициализация локализации
        val savedLang = LocalizationStorage.loadLanguage(context) ?: detectSystemLanguage(context)
        val savedXml = LocalizationStorage.loadXml(context)
        
        var xmlToUse = savedXml
        
        // Сразу пытаемся получить свежий XML с сервера
        val freshXml = try { GatewayApi.loadLocalizationXml() } catch (e: Exception) { null }
        
        // A fetch that threw, returned null or returned only whitespace keeps the saved XML.
        if (freshXml != null && freshXml.isNotBlank()) {
            LocalizationStorage.saveXml(context, freshXml)
            xmlToUse = freshXml
        }

        // Если даже после попытки загрузки у нас пусто — используем пустую строку
        if (xmlToUse.isNullOrBlank()) {
            // Null becomes an empty string so the check below works on a non-null value; in that
            // case no items are loaded and only the language is set.
            xmlToUse = ""
        }

        if (xmlToUse.isNotBlank()) {
            val items = GatewayApi.parseLocalization(xmlToUse)
            LocalizationManager.loadFromItems(items, savedLang)
        }
        
        // Runs even when nothing was loaded, so t() falls back to its default text.
        LocalizationManager.setCurrentLang(savedLang)
        // Changing this state recomposes the tagline below.
        isLocalizationLoaded = true

        // 2. Проверка сессии
        val userId = settings.userIdFlow.first()
        // first() takes the current stored value and does not keep collecting.
        val userRole = settings.userRoleFlow.first()

        // 3. Минимальная длительность показа — 2 секунды
        val elapsed = System.currentTimeMillis() - startTime
        val minDuration = 2000L
        // Example: if loading took 700 ms, the delay adds 1300 ms; if it took 2500 ms, there is no
        // delay.
        if (elapsed < minDuration) {
            delay(minDuration - elapsed)
        }

        // 4. Навигация
        when {
            // An id of 0 means no signed-in user, and this is checked before the role.
            userId == 0 -> onNavigateToAuth()
            // A signed-in user with no role goes to role selection. Otherwise the role is passed
            // to the main screen.
            userRole.isEmpty() -> onNavigateToRole()
            else -> onNavigateToMain(userRole)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(Common.LargePadding),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Image(
                painter = painterResource(id = R.drawable.syrilor_logo_main),
                contentDescription = "SyriLor Logo",
                modifier = Modifier.size(120.dp)
            )
            
            Spacer(modifier = Modifier.height(24.dp))
            
            Text(
                text = "sos-kids",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.Black
            )
            
            Spacer(modifier = Modifier.height(8.dp))

            // Stays empty until the effect finishes loading, so the default text does not flash
            // before translations arrive.
            val splashText = if (isLocalizationLoaded) {
                LocalizationManager.t("splash_text", "Safety for your loved ones.\nAlways in touch.")
            } else ""

            Text(
                text = splashText,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray,
                textAlign = TextAlign.Center
            )
        }
    }
}

fun detectSystemLanguage(context: Context): String {
    // Uses the first locale in the configuration. For example, "kk" and "kz" both map to "kz", and
    // any other language, such as "de", falls back to "ru".
    return when (context.resources.configuration.locales[0].language) {
        "ru" -> "ru"
        "kk", "kz" -> "kz"
        "en" -> "en"
        else -> "ru"
    }
}
