/*
 * Checks push handling from delivery to screen. Injected pushes must reach PushEvents.flow and
 * post a system notification whose tap intent targets MainActivity. Launching with that intent
 * must emit the event again. setUp starts a collector that appends every PushEvent to events, and
 * tearDown cancels it before closing the activity. The second test pins how title, body, type and
 * alarm id map to event kinds.
 */
package com.syrilor.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val compose = composeOnTestThread()

    private val events = mutableListOf<PushEvent>()
    private lateinit var collector: Job

    @Before fun setUp() {
        TestApp.prepare()
        // Dispatchers.Unconfined runs the collector on the emitting thread, so events grows as
        // soon as an event is emitted.
        collector = CoroutineScope(Dispatchers.Unconfined).launch { PushEvents.flow.collect { events += it } }
    }

    @After fun tearDown() {
        collector.cancel()
        closeLaunched()
    }

    /**
     * Launches with the given intent, the plain main intent by default, and waits for the
     * "sos-kids" text.
     */
    private fun launch(intent: Intent = TestApp.mainIntent()) {
        launchMain(intent)
        compose.waitForText("sos-kids")
        effects.scheduler.runCurrent() // the nav graph's pending-push effect
    }

    /**
     * single() fails unless exactly one notification has been posted.
     */
    private fun notification(): Notification =
        shadowOf(TestApp.context.getSystemService(NotificationManager::class.java)).allNotifications.single()

    @Test fun pushReachesTheAppAndItsNotificationOpensIt() { // job 15
        launch()
        // The gcm.n.* keys mark a notification push. The title and body come from them, and the
        // type comes from the data.
        deliverPush("gcm.n.e" to "1", "gcm.n.title" to "Тревога", "gcm.n.body" to "Аня просит помощи", "type" to "news")
        until { events.isNotEmpty() }
        val e = events.single()
        assertEquals(listOf("Тревога", "Аня просит помощи", "news"), listOf(e.title, e.body, e.type))
        // The broadcast must be limited to this app's own package.
        assertEquals(TestApp.context.packageName, shadowOf(TestApp.application).broadcastIntents.single().`package`)
        val n = notification()
        assertEquals("Аня просит помощи", n.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)

        events.clear()
        // Launching with the notification's intent must emit the same title and body again.
        launch(open)
        val p = events.single()
        assertEquals(listOf("Тревога", "Аня просит помощи"), listOf(p.title, p.body))

        // A new token from the service must be forwarded to the gateway.
        Robolectric.setupService(MyFirebaseService::class.java).onNewToken("tok-42")
        until { TestApp.sent(10).any { "<token>tok-42</token>" in it } }
    }

    @Test fun pushTextAndKindRules() {
        launch() // a launch intent without push title and body: no pending event
        assertTrue(events.isEmpty())

        deliverPush("type" to "participants_update_accurate", "body" to "<item></item>") // data only
        until { events.size == 1 }
        // Without a notification title, the event title is empty and the body is the data body.
        // The notification text shows that body.
        assertEquals(listOf("", "<item></item>", "participants_update_accurate"), events[0].run { listOf(title, body, type) })
        assertEquals("<item></item>", notification().extras.getString(Notification.EXTRA_TEXT))

        listOf("alarm_started", "alarm_stopped", "alarm_canceled", "alarm_timeout").forEach {
            deliverPush("type" to it, "alarm_id" to "7")
        }
        until { events.size == 5 }
        // The first event is the data push, and the next four keep their send order. alarm_stopped
        // and alarm_canceled both map to AlarmCancelled, and each alarm id 7 is parsed from its
        // string.
        val (started, stopped, canceled, timeout) = events.drop(1)
        assertEquals(7, (started as PushEvent.AlarmStarted).alarmId)
        assertEquals(7, (stopped as PushEvent.AlarmCancelled).alarmId)
        assertEquals(7, (canceled as PushEvent.AlarmCancelled).alarmId)
        assertEquals(7, (timeout as PushEvent.AlarmTimeout).alarmId)
    }
}
