package com.syrilor.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStub

/**
 * Starts the app as the README start does: the gateway stand-in on 127.0.0.1, the app pointed at
 * it, Firebase initialised (the step Robolectric skips), then MainActivity. Between the app and
 * the stand-in sits a recorder, so tests can read what went over the wire.
 */
object TestApp {
    /** Every request body, and every reply body, in order. */
    val requests = CopyOnWriteArrayList<String>()
    val replies = CopyOnWriteArrayList<String>()

    val gatewayUrl: String by lazy {
        val stub = GatewayStub().start()
        val recorder = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        recorder.createContext("/") { exchange ->
            val request = exchange.requestBody.readBytes()
            val conn = URL(stub).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write(request) }
            val reply = conn.inputStream.readBytes()
            requests += String(request)
            replies += String(reply)
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        recorder.start()
        "http://127.0.0.1:${recorder.address.port}/gateway"
    }

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val application get() = context as Application
    val settings get() = SettingsDataStore(context)

    /** The host's part, and no stored session. */
    fun prepare() {
        System.setProperty("gateway.url", gatewayUrl)
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(context)
        runBlocking { settings.clearAll() }
        requests.clear()
        replies.clear()
    }

    private var nextPhone = 1000

    /** A phone number no other test has used. */
    fun newPhone(): String = "7701000" + nextPhone++

    /** Registers a user on the gateway, as a login does, and returns the user id. */
    fun register(phone: String, name: String): Int = runBlocking { GatewayApi.sendAuthRequest(phone, name, "")!!.userId }

    /** Stores a signed-in session, as code check and role choice leave it. */
    fun signIn(userId: Int, phone: String, name: String, role: String) = runBlocking {
        settings.saveUserData(userId, phone, name)
        if (role.isNotEmpty()) settings.saveUserRole(role)
    }

    /** The requests of one gateway type that went out since prepare(). */
    fun sent(type: Int) = requests.filter { "<type>$type</type>" in it }

    fun mainIntent() = Intent(context, MainActivity::class.java)

    fun launch(intent: Intent = mainIntent()): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)
}

/** Waits until a node shows this text (or, with substring, contains it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal class User(val name: String) {
    val phone = TestApp.newPhone()
    val id = TestApp.register(phone, name)
    fun signIn(role: String) = TestApp.signIn(id, phone, name, role)
    fun addRelative(relative: User) = runBlocking { GatewayApi.addRelative(id, relative.phone) }
}

internal lateinit var effects: TestDispatcher
private lateinit var compose: ComposeTestRule

// The default unconfined effect dispatcher resumes app coroutines on I/O threads, and a
// navigate() from there throws; a standard one brings them back to the test (main) thread.
// until() and button() act on the rule made here.
@OptIn(ExperimentalTestApi::class)
internal fun composeOnTestThread() = createEmptyComposeRule(StandardTestDispatcher().also { effects = it }).also { compose = it }

// Compose's idling sees neither queued effects nor snapshot notices posted to the main looper.
internal fun until(timeoutMillis: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis) {
    effects.scheduler.runCurrent(); shadowOf(Looper.getMainLooper()).idle(); condition()
}

internal fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

internal val locationManager get() = TestApp.context.getSystemService(LocationManager::class.java)

internal fun grantLocationPermission() =
    shadowOf(TestApp.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

internal fun grantLocation(lat: Double? = null, lon: Double = 0.0, gpsOn: Boolean = true) {
    grantLocationPermission()
    shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, gpsOn)
    if (lat != null) shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = lat; longitude = lon })
}

internal fun storedAlarm() = runBlocking { TestApp.settings.alarmIdFlow.first() }
internal fun started(): List<Intent> = generateSequence { shadowOf(TestApp.application).nextStartedActivity }.toList()

/** Presses back; true if that finishes the activity. */
internal fun ActivityScenario<MainActivity>.back(): Boolean {
    var finishing = false
    onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
    return finishing
}

// Leaving the app for a system screen and coming back.
internal fun ActivityScenario<MainActivity>.resume() { moveToState(Lifecycle.State.STARTED); moveToState(Lifecycle.State.RESUMED) }

internal var launched: ActivityScenario<MainActivity>? = null
    private set

// Closes the last one: compose cannot go idle at the test's end while a screen's timer loop runs.
// What the close cancels may still write state (a focused field's cursor); the notice of such a
// write, left on the main looper when the test ends, is dropped with it, and Compose then never
// gets idle again in this JVM. So those writes and their notices run here.
internal fun closeLaunched() {
    launched?.close(); launched = null
    if (::effects.isInitialized) effects.scheduler.runCurrent()
    shadowOf(Looper.getMainLooper()).idle()
}
internal fun launchMain(intent: Intent = TestApp.mainIntent()) = closeLaunched().let { TestApp.launch(intent) }.also { launched = it }

// waitForIdle lets the app's coroutines run while nothing on screen is awaited.
internal fun ComposeTestRule.waitStoredAlarm(id: Int) = waitUntil(10_000) { waitForIdle(); storedAlarm() == id }

internal fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onNodeWithText(text, substring).performClick()
}

/** Delivers a push as the FCM client would: data keys only. */
internal fun deliverPush(vararg data: Pair<String, String>) {
    val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
    Robolectric.setupService(MyFirebaseService::class.java).onMessageReceived(RemoteMessage(bundle))
    shadowOf(Looper.getMainLooper()).idle()
}
