/*
 * Robolectric tests of the alarm flows on the main screen. Each test sets up users and an alarm
 * through GatewayApi, signs one user in, grants location and launches MainActivity. It then checks
 * the Russian texts and the requests recorded by TestApp.sent under a numeric type.
 */
package com.syrilor.app

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrilor.app.data.local.LocalizationStorage
import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmOnMainTest {
    @get:Rule val compose = composeOnTestThread()

    @Before fun setUp() {
        TestApp.prepare()
        // Russian is set before launch because every assertion matches Russian text.
        LocalizationStorage.saveLanguage(TestApp.context, "ru")
    }

    @After fun tearDown() = closeLaunched()

    // The open MainActivity hands it to PushEvents.
    private fun push(type: String, alarm: Int) {
        deliverPush("type" to type, "alarm_id" to "$alarm")
        compose.waitForIdle()
    }

    /**
     * createOrGetAlarm suspends, so it runs blocking; !! fails the test if no alarm id is
     * returned.
     */
    private fun alarmAt(child: User, lat: Double, lon: Double) = runBlocking { GatewayApi.createOrGetAlarm(child.id, lat, lon)!! }

    @Test fun nearbyHelperAnswersYesAndRelativeGoesToPanic() { // job 8
        val child = User("Аня")
        val mom = User("Мама")
        child.addRelative(mom)
        val alarm = alarmAt(child, 49.8, 73.1)
        User("Сосед").signIn("helper")
        // The helper is 0.001° of latitude north of the alarm at 49.8, 73.1, which is about 111 m,
        // the distance the screen must show.
        grantLocation(49.801, 73.1)
        launchMain()
        compose.waitForText("Тревога!")
        assertTrue(TestApp.sent(22).single().contains("<user_gps_x>49.801</user_gps_x>"))
        assertEquals(alarm, storedAlarm())
        compose.onNodeWithText("Аня").assertExists()
        compose.onNodeWithText("Расстояние: 111 м").assertExists()
        compose.onNodeWithText(child.phone).performClick()
        assertTrue(started().any { it.action == Intent.ACTION_DIAL && it.dataString == "tel:${child.phone}" })
        compose.onNodeWithText("Да").performClick()
        compose.waitForText("Открыть маршрут к ребёнку")
        assertTrue(TestApp.sent(23).single().contains("<status>1</status>"))

        // The relative signs in as parent, relaunches and must reach the same route screen.
        mom.signIn("parent")
        launchMain()
        compose.waitForText("Открыть маршрут к ребёнку")
    }

    @Test fun helperDeclinesAndAlarmPushesUpdateTheStoredId() { // job 8
        val alarm = alarmAt(User("Боря"), 42.35, 69.6)
        User("Прохожий").signIn("helper")
        grantLocation(42.35, 69.6)
        launchMain()
        compose.tap("Нет")
        // Declining closes the alarm screen and sends exactly one request with status 2.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Тревога!").fetchSemanticsNodes().isEmpty() }
        assertTrue(TestApp.sent(23).single().contains("<status>2</status>"))
        compose.onNodeWithText("Уведомления").assertExists()

        // A stop push resets the stored alarm id to 0, and a start push for the same alarm stores
        // it again.
        push("alarm_stopped", alarm)
        compose.waitStoredAlarm(0)
        push("alarm_started", alarm)
        compose.waitStoredAlarm(alarm)
    }

    @Test fun voiceSosRaisesTheAlarmOnceAndPanicBacksToMain() { // job 16
        val child = User("Вика")
        child.addRelative(User("Папа"))
        child.signIn("child")
        grantLocation()
        // Same action, extra and flags as createVoiceShortcut builds.
        val intent = TestApp.mainIntent().setAction("SOS_ACTION").putExtra("from_voice", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val s = launchMain(intent)
        compose.waitForText("Сигнал отправлен близким", substring = true)
        assertEquals(1, TestApp.sent(20).size)

        // If type 22 grows after Back, the main screen ran again. Type 20 staying at one shows
        // that this did not raise a second alarm.
        val statuses = TestApp.sent(22).size
        s.back()
        compose.waitForText("Близких: 1")
        compose.waitUntil(10_000) { compose.waitForIdle(); TestApp.sent(22).size > statuses } // Main shown again
        assertEquals(1, TestApp.sent(20).size)
        compose.onNodeWithText("Близких: 1").assertExists()
    }
}
