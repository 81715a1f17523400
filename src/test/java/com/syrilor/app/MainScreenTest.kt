package com.syrilor.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

internal class User(val name: String) {
    val phone = TestApp.newPhone()
    val id = TestApp.register(phone, name)
    fun signIn(role: String) = TestApp.signIn(id, phone, name, role)
    fun addRelative(u: User) = runBlocking { GatewayApi.addRelative(id, u.phone) }
}

internal val lm get() = TestApp.context.getSystemService(LocationManager::class.java)

internal fun grantLocation(lat: Double? = null, lon: Double = 0.0, gpsOn: Boolean = true) {
    shadowOf(TestApp.context as Application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    shadowOf(lm).setProviderEnabled(GPS_PROVIDER, gpsOn)
    if (lat != null) shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = lat; longitude = lon })
}

internal fun storedAlarm() = runBlocking { TestApp.settings.alarmIdFlow.first() }
internal fun started(): List<Intent> = generateSequence { shadowOf(TestApp.context as Application).nextStartedActivity }.toList()
internal fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }
// Leaving the app for a system screen and coming back.
internal fun ActivityScenario<MainActivity>.resume() { moveToState(Lifecycle.State.STARTED); moveToState(Lifecycle.State.RESUMED) }

private var scenario: ActivityScenario<MainActivity>? = null

// Closes the last one: compose cannot go idle at the test's end while a screen's timer loop runs.
internal fun closeLaunched() { scenario?.close(); scenario = null }
internal fun launchMain(intent: Intent = Intent(TestApp.context, MainActivity::class.java)) =
    closeLaunched().let { TestApp.launch(intent) }.also { scenario = it }

// waitForIdle lets the app's coroutines run while nothing on screen is awaited.
internal fun ComposeTestRule.waitStoredAlarm(id: Int) = waitUntil(10_000) { waitForIdle(); storedAlarm() == id }

internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onNodeWithText(text, substring).performClick()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Before fun setUp() {
        TestApp.prepare()
        LocalizationStorage.saveLanguage(TestApp.context, "ru")
    }

    @After fun tearDown() = closeLaunched()

    @Test fun locationPromptDismissOrAllow() { // job 6
        User("Аня").signIn("child")
        launchMain()
        compose.tap("Не сейчас")
        compose.waitForText("Нет близких")
        compose.onNodeWithText("Включите GPS").assertExists()

        val s = launchMain()
        compose.waitForText("Разрешите доступ к геолокации")
        var before: Any? = null // MainActivity.onCreate asks once itself
        s.onActivity { before = shadowOf(it).lastRequestedPermission }
        compose.onNodeWithText("Разрешить").performClick()
        s.onActivity {
            val req = shadowOf(it).lastRequestedPermission
            assertNotSame(before, req)
            assertTrue(ACCESS_FINE_LOCATION in req.requestedPermissions)
        }
        grantLocation()
        s.resume()
        compose.waitForText("GPS включён")
        compose.onNodeWithText("Нет близких").assertExists()
    }

    @Test fun childMainOpensScreensAndSosRaisesTheAlarm() { // job 6
        val child = User("Аня")
        child.addRelative(User("Мама"))
        child.signIn("child")
        grantLocation(gpsOn = false)
        val s = launchMain()
        compose.waitForText("Близких: 1")
        compose.onNodeWithText("Включите GPS").assertExists()
        started() // drops earlier starts
        compose.onNodeWithContentDescription("GPS").performClick()
        assertTrue(started().any { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS })
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true)
        s.resume()
        compose.waitForText("GPS включён")

        // the top bar's gear has neither text nor description
        compose.onNode(hasClickAction() and !hasContentDescription("GPS") and !hasText("", substring = true)).performClick()
        compose.waitForText("Голосовая команда", substring = true)
        s.back()
        compose.tap("🔔")
        compose.waitForText("Уведомлений нет")
        s.back()

        compose.tap("Близких: 1")
        compose.waitForText("Сигнал отправлен близким", substring = true)
        assertEquals(1, TestApp.sent(20).size)
        assertEquals(runBlocking { GatewayApi.createOrGetAlarm(child.id, null, null) }, storedAlarm())
    }

    @Test fun sosWithoutRelativesOpensRelations() {
        User("Оля").signIn("child")
        grantLocation()
        launchMain()
        compose.tap("Нет близких")
        compose.waitForText("Связи (родные / близкие)")
        assertTrue(TestApp.sent(20).isEmpty())
    }

    @Test fun parentMainOpensScreensAndClearsAStaleAlarm() { // jobs 7, 8
        val mom = User("Мама")
        User("Аня").addRelative(mom)
        mom.signIn("parent")
        runBlocking { TestApp.settings.saveAlarmId(99) }
        grantLocation()
        val s = launchMain()
        compose.waitStoredAlarm(0) // no alarm in the status reply
        compose.tap("Детей: 1")
        compose.waitForText("Связи (родные / близкие)")
        s.back()
        compose.tap("Уведомления")
        compose.waitForText("Добавил вас в близкие")
        s.back()
        compose.waitForText("Детей: 1")
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Голосовая команда", substring = true)
    }
}
