/*
 * Drives the main screen in Russian under Robolectric and Compose. Each test seeds gateway users
 * and relatives, signs one in with a role, launches MainActivity and taps through its screens.
 * Location permission and the GPS provider are set through Robolectric shadows. Afterwards the
 * tests read back the permission requests, started intents, GPS listeners and broadcast receivers
 * that the activity left behind. The language is stored in setUp before any launch, so every label
 * matched here is the Russian one.
 */
package com.syrilor.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.PROVIDERS_CHANGED_ACTION
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = composeOnTestThread()

    @Before fun setUp() {
        TestApp.prepare()
        // This must run before any launchMain call, because every text the tests wait for is the
        // Russian label.
        LocalizationStorage.saveLanguage(TestApp.context, "ru")
    }

    @After fun tearDown() = closeLaunched()

    /**
     * Two launches run in a row. The first has no permission, and "Не сейчас" dismisses the
     * prompt, leaving the empty-relatives state with the GPS hint. The second launch shows the
     * prompt again, and "Разрешить" must record a permission request other than the one taken
     * before the tap.
     */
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
            // assertNotSame compares references, so it fails only when the tap recorded no new
            // request object.
            assertNotSame(before, req)
            assertTrue(ACCESS_FINE_LOCATION in req.requestedPermissions)
        }
        // The grant is made outside the activity, so the scenario is resumed before the GPS-on
        // text is awaited.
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
        // ACTION_LOCATION_SOURCE_SETTINGS is the system location-settings screen, and the GPS icon
        // must open it.
        assertTrue(started().any { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS })
        // Under Robolectric no settings screen can switch GPS on, so the shadow enables the
        // provider and the resume lets Main see the change.
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true)
        s.resume()
        compose.waitForText("GPS включён")

        // the top bar's gear has neither text nor description
        compose.onNode(hasClickAction() and !hasContentDescription("GPS") and !hasText("", substring = true)).performClick()
        compose.waitForText("Голосовая команда", substring = true)
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners(GPS_PROVIDER).size) // Main gone: GPS let go
        // Once Main is off screen, no receiver for PROVIDERS_CHANGED_ACTION may stay registered.
        assertTrue(shadowOf(TestApp.application).getReceiversForIntent(Intent(PROVIDERS_CHANGED_ACTION)).isEmpty())
        s.back()
        compose.waitForText("Близких: 1")
        // Back on Main, exactly one GPS listener is registered again, not one per visit.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(GPS_PROVIDER).size)
        compose.tap("🔔")
        compose.waitForText("Уведомлений нет")
        s.back()

        // With one relative, the counter text is the SOS button, and the tap must add exactly one
        // recorded request to sent(20).
        compose.tap("Близких: 1")
        compose.waitForText("Сигнал отправлен близким", substring = true)
        assertEquals(1, TestApp.sent(20).size)
        // Asking the gateway for the child's alarm must give the same id that the app stored after
        // SOS.
        assertEquals(runBlocking { GatewayApi.createOrGetAlarm(child.id, null, null) }, storedAlarm())
    }

    /**
     * With no relatives, the SOS tap sends nothing and routes to the relations screen instead.
     */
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
        // The alarm id 99 is stored before launch and belongs to no alarm the gateway knows, so
        // waitStoredAlarm(0) below expects Main to reset it.
        runBlocking { TestApp.settings.saveAlarmId(99) }
        grantLocation()
        val s = launchMain()
        compose.waitStoredAlarm(0) // no alarm in the status reply
        // Parent Main counts children, and tapping the counter opens Relations. Each back in this
        // test returns to Main.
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
