package com.syrilor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrilor.app.data.local.LocalizationStorage
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the whole login form on screen
class SplashTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestApp.prepare()

    // Job 1: logo, name and localized text, then Auth (no user), Role (no role) or Main for the stored role.
    @Test fun splashOpensAuthRoleOrMainForTheStoredRole() {
        LocalizationStorage.saveLanguage(TestApp.context, "ru")
        grantLocationPermission()
        TestApp.launch().use {
            compose.onNodeWithContentDescription("SyriLor Logo").assertExists()
            compose.onNodeWithText("sos-kids").assertExists()
            compose.waitForText("Безопасность для ваших близких. Всегда на связи.")
            compose.waitForText("Вход")
        }
        val phone = TestApp.newPhone()
        val id = TestApp.register(phone, "Оля")
        TestApp.signIn(id, phone, "Оля", "")
        TestApp.launch().use { compose.waitForText("Кто вы?") }
        TestApp.signIn(id, phone, "Оля", "parent")
        TestApp.launch().use { compose.waitForText("Детей: 0") }
    }

    // A language chosen on Auth is kept; with the gateway down the splash uses the stored XML.
    @Test fun keepsTheChosenLanguageAndFallsBackToTheStoredTexts() {
        TestApp.launch().use {
            compose.waitForText("Log in")
            compose.onNodeWithText("Қазақша").performClick()
            compose.waitForText("Кіру")
        }
        LocalizationStorage.saveXml(TestApp.context,
            "<item><lang>kz</lang><key_name>splash_text</key_name><value>Сақталған мәтін</value></item>")
        System.setProperty("gateway.url", "http://127.0.0.1:1/")
        TestApp.launch().use { compose.waitForText("Сақталған мәтін") }
    }
}
