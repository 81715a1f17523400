package com.syrilor.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.sun.net.httpserver.HttpServer
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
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

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch(intent)
}

/** Waits until a node shows this text (or, with substring, contains it). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
