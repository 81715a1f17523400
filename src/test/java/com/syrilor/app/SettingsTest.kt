/*
 * Drives the settings screen of a signed-in parent. It checks moving to Profile, Relations and
 * Subscription and back, setting up a voice command, and switching the app language. openSettings
 * launches Main, waits for the Настройки gear and taps it. Tests that check persistence close the
 * first scenario with use and open settings again in a new activity, so a saved shortcut label or
 * language must survive the relaunch.
 */
package com.syrilor.app

import android.content.pm.PackageInfo
import android.content.pm.ShortcutManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syrilor.app.data.local.LocalizationStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * This is an empty rule: launchMain supplies the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = TestApp.application

    @Before fun setUp() {
        TestApp.prepare()
        grantLocationPermission()
        val phone = TestApp.newPhone()
        TestApp.signIn(TestApp.register(phone, "Parent"), phone, "Parent", "parent")
    }

    @After fun tearDown() = closeLaunched()

    /** Launches into parent Main and taps the gear. */
    private fun openSettings(): ActivityScenario<MainActivity> {
        val s = launchMain()
        // Allows 10 s instead of waitUntil's default for the first launch to reach parent Main.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Настройки")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Голосовая команда", substring = true)
        return s
    }

    /**
     * Language options may lie below the visible area, so each is scrolled into view before the
     * click.
     */
    private fun choose(option: String) = compose.onNodeWithText(option).performScrollTo().performClick()

    /**
     * Looks for a selected node next to the option's text in the unmerged tree, where the
     * selectable control and its label are separate nodes.
     */
    private fun assertSelected(option: String) =
        compose.onNode(isSelected() and hasAnySibling(hasText(option)), useUnmergedTree = true).assertExists()

    @Test fun settingsOpensProfileAndRelationsAsParentAndGoesBack() {
        val scenario = openSettings()
        compose.onNodeWithText("Profile").performClick()
        compose.waitForText("Выйти")
        scenario.back()
        compose.onNodeWithText("Relations").performClick()
        compose.waitForText("Далее")
        scenario.back()
        compose.onNodeWithText("← Back").performClick()
        compose.waitForText("Уведомления")
        // Relations opened from Settings lead on to the parent's Main
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Relations").performClick()
        compose.waitForText("Далее")
        compose.onNodeWithText("Далее").performClick()
        compose.waitForText("Уведомления")
    }

    @Test fun subscriptionOpensAndBackReturns() {
        openSettings()
        compose.onNodeWithText("Subscription").performClick()
        // The settings text disappearing shows that the next screen replaced Settings. Only then
        // is the Subscription text checked.
        compose.waitUntil { compose.onAllNodes(hasText("Голосовая команда", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Subscription").assertExists()
        compose.onNodeWithText("← Back").performClick()
        compose.waitForText("Голосовая команда (выкл)")
    }

    /**
     * With no assistant package installed, the dialog says the assistant is off and offers no save
     * button.
     */
    @Test fun voiceCommandWithoutAssistantCannotBeSaved() {
        openSettings()
        compose.onNodeWithText("Голосовая команда (выкл)").performClick()
        compose.waitForText("Голосовой ассистент отключён", substring = true)
        compose.onNodeWithText("Сохранить").assertDoesNotExist()
    }

    @Test fun voiceCommandIsSavedAsShortcutAndOpensAssistantSettings() {
        // Installs a package under this name, so the app finds an assistant present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.googlequicksearchbox" })
        openSettings().use {
            compose.onNodeWithText("Голосовая команда (выкл)").performClick()
            compose.waitForText("Фраза")
            // Save stays disabled while the phrase is empty.
            compose.onNodeWithText("Сохранить").assertIsNotEnabled()
            compose.onNodeWithText("Фраза").performTextInput("помоги мне")
            compose.onNodeWithText("Сохранить").performClick()
            compose.waitForText("Голосовая команда (помоги мне)")
            val shortcut = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts.single()
            assertEquals("SOS_ACTION", shortcut.intent!!.action)
            assertTrue(shortcut.intent!!.getBooleanExtra("from_voice", false))
            // After the save, the app must start an intent whose data has the googleassistant
            // scheme.
            compose.waitUntil { started().any { it.data?.scheme == "googleassistant" } }
        }
        openSettings()
        compose.onNodeWithText("Голосовая команда (помоги мне)").assertExists()
    }

    @Test fun languageSwitchesTheTextsAndIsRemembered() {
        openSettings().use {
            choose("Қазақша")
            compose.waitForText("Баптаулар")
            // The choice is stored as "kz", and the settings title switches to "Баптаулар".
            assertEquals("kz", LocalizationStorage.loadLanguage(app))
        }
        openSettings()
        compose.onNodeWithText("Баптаулар").assertExists()
        assertSelected("Қазақша")
    }

    @Test fun autoShowsThePhoneLanguageAndStaysAutoUntilALanguageIsChosen() {
        LocalizationStorage.saveLanguage(app, "kz")
        openSettings().use {
            choose("Телефон баптауларынан")
            compose.waitForText("Settings") // the phone is English
            // Auto is stored as "auto", not as the phone language it resolved to.
            assertEquals("auto", LocalizationStorage.loadLanguage(app))
        }
        openSettings()
        // After the relaunch in English, the auto option is still the selected one.
        assertSelected("From phone settings")
        // choosing the phone's own language by name is a choice too
        choose("English")
        // The save is polled, because it need not be finished when the click returns.
        compose.waitUntil(10_000) { LocalizationStorage.loadLanguage(app) == "en" }
        assertSelected("English")
    }
}
