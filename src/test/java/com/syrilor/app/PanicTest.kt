/*
 * Exercises the panic flow for a child, a relative and a helper. setUp registers a child and a
 * relative, links them through GatewayApi and grants location before any launch. Alarms come from
 * GatewayApi or from the child's SOS tap. Push messages are injected with deliverPush, and GPS
 * fixes are fed through the shadow LocationManager. Position reports are counted among the
 * recorded requests by their user_gps_x value, and this count is how sending, throttling and
 * heartbeats are checked.
 */
package com.syrilor.app

import android.content.Intent
import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrilor.app.data.remote.GatewayApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PanicTest {
    @get:Rule val compose = composeOnTestThread()
    /**
     * JUnit builds a new instance for each test, so each test gets its own pair of phones and
     * never shares users with another.
     */
    private val childPhone = TestApp.newPhone()
    private val relPhone = TestApp.newPhone()
    private var child = 0
    private var rel = 0

    @Before fun setUp() {
        TestApp.prepare()
        grantLocation()
        child = TestApp.register(childPhone, "Аня")
        rel = TestApp.register(relPhone, "Мама")
        runBlocking { GatewayApi.addRelative(child, relPhone) }
    }

    @After fun tearDown() = closeLaunched()

    /**
     * Matches the latitude as Kotlin prints the Double, for example 43.25, so only reports of that
     * exact fix are counted.
     */
    private fun sentAt(lat: Double) = TestApp.sent(22).count { "<user_gps_x>$lat</user_gps_x>" in it }

    /**
     * Each fix raises this counter, so the timestamps run at 10 s steps: 10_000_000_000 ns for the
     * first fix, 20_000_000_000 ns for the second, and so on.
     */
    private var fixes = 0L
    // Robolectric drops a fix less than the requested 1 s (by elapsedRealtimeNanos) after the last.
    private fun fix(lat: Double, lon: Double) = shadowOf(locationManager).simulateLocation(Location(GPS_PROVIDER)
        .apply { latitude = lat; longitude = lon; elapsedRealtimeNanos = ++fixes * 10_000_000_000 })

    /**
     * Builds one participant element of the push body. The longitude is fixed at 76.9 and
     * is_helping is left empty.
     */
    private fun item(id: Int, role: String, name: String, phone: String, lat: Double, dist: Int) =
        "<item><user_id>$id</user_id><role>$role</role><is_helping></is_helping><full_name>$name</full_name>" +
            "<phone>$phone</phone><lat>$lat</lat><lon>76.9</lon><distance>$dist</distance></item>"

    /**
     * The child signs in with one relative, taps SOS and waits for the confirmation that the alarm
     * went to relatives.
     */
    private fun openChildPanic() {
        TestApp.signIn(child, childPhone, "Аня", "child")
        launchMain()
        compose.waitForText("Близких: 1")
        compose.onNodeWithText("SOS").performClick()
        compose.waitForText("Сигнал отправлен близким", substring = true)
    }

    /** The relative signs in while the child's alarm runs; Main opens Panic by itself. */
    private fun openRelativePanic(): Int {
        val alarm = runBlocking { GatewayApi.createOrGetAlarm(child, 43.2, 76.9)!! }
        TestApp.signIn(rel, relPhone, "Мама", "parent")
        launchMain()
        compose.waitForText("Открыть маршрут к ребёнку")
        // Both participants are delivered, the child at distance 0 and the relative at 1112. The
        // relative test later reads the second one as "Расстояние: 1112 м".
        deliverPush("type" to "participants_update_accurate",
            "body" to item(child, "child", "Аня", childPhone, 43.2, 0) + item(rel, "relative", "Мама", relPhone, 43.21, 1112))
        compose.waitForText("Отменить тревогу")
        return alarm
    }

    @Test fun childPanicSendsPositionUntilStopped() { // job 9
        openChildPanic()
        // re-sent until the screen's GPS listener is registered; an unchanged fix changes nothing
        until { fix(43.25, 76.95); sentAt(43.25) > 0 }
        // The stop push names the alarm id the app stored, so the end dialog shows. OK and Back
        // then return to child Main.
        deliverPush("type" to "alarm_stopped", "alarm_id" to "${storedAlarm()}")
        compose.waitForText("Тревога завершена")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("← Назад").performClick()
        compose.waitForText("Близких: 1")
    }

    @Test fun relativePanicListsRoutesJoinsAndCancels() { // job 10
        val alarm = openRelativePanic()
        compose.onNodeWithText("Я (Близкий)").assertExists()
        compose.onNodeWithText("Расстояние: 1112 м").assertExists()
        compose.onNodeWithText(childPhone).performClick()
        val dial = shadowOf(TestApp.application).nextStartedActivity
        // Tapping the phone must open the dialer with the child's number, not place a call.
        assertEquals(Intent.ACTION_DIAL to "tel:$childPhone", dial.action to dial.dataString)
        compose.onNodeWithText("Открыть маршрут к ребёнку").performClick()
        // The route intent is a geo URI built from the child's fix, 43.2,76.9, used both as the
        // position and as the query.
        assertEquals("geo:43.2,76.9?q=43.2,76.9", shadowOf(TestApp.application).nextStartedActivity.dataString)
        compose.onNodeWithText("Пойду на помощь").performClick()
        // The help answer goes out after the click returns, so the test polls for a request with
        // this alarm id and status 1.
        until { TestApp.sent(23).any { "<alarm_id>$alarm</alarm_id>" in it && "<status>1</status>" in it } }
        compose.onNodeWithText("Отменить тревогу").performClick()
        compose.waitForText("Тревога завершена")
        // Exactly one stop request is recorded for this alarm, and the stored id is then cleared
        // to 0.
        assertEquals(1, TestApp.sent(21).count { "<alarm_id>$alarm</alarm_id>" in it })
        assertEquals(0, storedAlarm())
    }

    /**
     * The helper's yes answer exists before launch, so Main opens Panic by itself. The stop push
     * then must clear the stored alarm, which is polled for.
     */
    @Test fun helperPanicEndsOnStoppedPush() { // job 10
        val phone = TestApp.newPhone()
        val helper = TestApp.register(phone, "Сосед")
        val alarm = runBlocking { GatewayApi.createOrGetAlarm(child, 43.2, 76.9)!! }
        runBlocking { GatewayApi.sendHelpResponse(alarm, helper, 1) } // answered yes: Main opens Panic
        TestApp.signIn(helper, phone, "Сосед", "helper")
        launchMain()
        compose.waitForText("Пойду на помощь")
        deliverPush("type" to "alarm_stopped", "alarm_id" to "$alarm")
        compose.waitForText("Тревога завершена")
        until { storedAlarm() == 0 }
    }

    @Test fun failedCancelKeepsTheStoredAlarm() {
        val alarm = openRelativePanic()
        runBlocking { GatewayApi.stopAlarm(alarm) } // stopped elsewhere: the gateway refuses a second stop
        compose.onNodeWithText("Отменить тревогу").performClick()
        until { TestApp.sent(21).size == 2 } // the cancel reached the gateway and was refused
        until { true }
        // A refused cancel must leave both the stored alarm id and the cancel button in place.
        assertEquals(alarm, storedAlarm())
        compose.onNodeWithText("Отменить тревогу").assertExists()
    }

    @Test fun positionThrottleAndHeartbeat() {
        openChildPanic()
        until { fix(43.25, 76.95); sentAt(43.25) > 0 } // both location effects fire; one send
        fix(43.26, 76.95)
        until { sentAt(43.26) == 1 } // a new fix goes out at once
        // a minute later (both clocks) the heartbeats re-send the unchanged fix, once
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        compose.mainClock.advanceTimeBy(60_000)
        until { sentAt(43.26) == 2 }
        // Totals: the first fix is sent once. The second is sent once at once and once more by the
        // heartbeat, which gives (1, 2).
        assertEquals(1 to 2, sentAt(43.25) to sentAt(43.26))
    }
}
