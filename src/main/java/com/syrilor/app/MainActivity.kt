/*
 * Hosts the app's single activity. At creation it asks for location permission, builds the
 * settings store and sets up Compose navigation between the app's screens. While the activity is
 * resumed, a receiver that is not exported turns local push broadcasts into PushEvent values and
 * emits them on the shared PushEvents.flow. A push carried by the launching intent is emitted on
 * that same flow once the navigation composable first runs, and the voice flag read from the
 * launch intent goes to the main screen.
 */
package com.syrilor.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.core.content.ContextCompat
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.ui.theme.SyrilorTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.syrilor.app.navigation.Screen

class MainActivity : ComponentActivity() {

    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    private fun requestLocationPermissions() {
        // Fine and coarse location are asked for in one request with code 1001; the result
        // callback below only forwards to super.
        requestPermissions(locationPermissions, 1001)
    }
    // BroadcastReceiver que escucha eventos push
    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing title or body becomes an empty string. A missing or non-numeric alarm_id
            // becomes 0, so "abc" gives 0 and "42" with type alarm_timeout gives AlarmTimeout(42).
            val title = intent.getStringExtra("title") ?: ""
            val body = intent.getStringExtra("body") ?: ""
            // The push kind and alarm id come from the message's data.
            val type = intent.getStringExtra("type")
            val alarmId = intent.getStringExtra("alarm_id")?.toIntOrNull() ?: 0
            // Both alarm_stopped and alarm_canceled map to AlarmCancelled. Any other type,
            // including null, falls back to a generic PushEvent that keeps the title, body and raw
            // type.
            val event = when (type) {
                "alarm_started" -> PushEvent.AlarmStarted(alarmId)
                "alarm_stopped", "alarm_canceled" -> PushEvent.AlarmCancelled(alarmId)
                "alarm_timeout" -> PushEvent.AlarmTimeout(alarmId)
                else -> PushEvent(title, body, type)
            }
            // emit is a suspend call, so it runs in a new main-thread coroutine for each
            // broadcast; that scope is not tied to the activity lifecycle.
            CoroutineScope(Dispatchers.Main).launch {
                PushEvents.flow.emit(event)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only between onResume and onPause, so broadcasts arrive only
        // while the activity is in the foreground. The sender must use exactly this action string.
        ContextCompat.registerReceiver(
            this,
            pushReceiver,
            IntentFilter("SYRILOR_PUSH_EVENT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onPause() {
        super.onPause()
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(pushReceiver)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, including when the activity is recreated.
        requestLocationPermissions()

        // 1) Prepara DataStore
        val settings = SettingsDataStore(this)

        // 2) Extrae evento push si la app se abrió desde una notificación
        val pendingPush = extractPushEvent()

        // 3) Extrae si se abrió desde la acción SOS
        val fromVoice = intent?.getBooleanExtra("from_voice", false) ?: false

        setContent {
            SyrilorTheme {
                Surface(color = MaterialTheme.colorScheme.background) {
                    // 4) Navegación principal
                    SyriLorNav(
                        settings = settings,
                        pendingPush = pendingPush,
                        fromVoice = fromVoice
                    )
                }
            }
        }
    }

    private fun extractPushEvent(): PushEvent? {
        // This reads push_title and push_body, which are not the keys the receiver uses. The type
        // is not carried, and the method returns null only when both values are empty.
        val title = intent.getStringExtra("push_title") ?: ""
        val body = intent.getStringExtra("push_body") ?: ""
        return if (title.isEmpty() && body.isEmpty()) null
        else PushEvent(title, body)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Cuando llega la acción SOS, marca el Intent como abierto por voz
        if (intent != null && intent.action == "SOS_ACTION") {
            intent.putExtra("from_voice", true)
            // Other actions leave the activity's current intent unchanged.
            setIntent(intent) // Actualiza el Intent actual de la activity
        }
    }
}

@Composable
fun SyriLorNav(settings: SettingsDataStore, pendingPush: PushEvent?, fromVoice: Boolean) {
    // Both the controller and the scope are remembered, so they survive recomposition.
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // userId is kept as a State object rather than unwrapped, so the routes below read its live
    // value. It is 0 until the DataStore emits.
    val userId  = settings.userIdFlow.collectAsState(initial = 0)
    val alarmId by settings.alarmIdFlow.collectAsState(initial = 0)

    // Hand a push that opened the app over to the shared push event stream
    LaunchedEffect(pendingPush) { pendingPush?.let { PushEvents.flow.emit(it) } }

    // Navigation always starts at the splash screen.
    NavHost(nav, startDestination = Screen.Splash.route) {
        composable(Screen.Splash.route)         { SplashComposable(nav).invoke(this, it) }
        composable(Screen.Auth.route)           { AuthComposable(nav).invoke(this, it) }
        // A navigate call must supply the four path segments, in this order; the name, which may be
        // empty, travels as a query argument.
        composable("otp/{userId}/{code}/{isNewUser}/{phone}?name={name}") { OtpComposable(nav).invoke(this, it) }
        composable(Screen.Role.route)           { RoleRouteContent(nav).invoke(this, it) }
        composable(Screen.Relations.route)      { RelationsRouteContent(nav).invoke(this, it) }
        // The main route receives the voice flag captured at creation, along with the shared
        // userId state and the coroutine scope.
        composable(Screen.Main.route)           { MainRouteContent(settings, fromVoice, userId, nav, scope).invoke(this, it) }
        // The panic route needs a role path segment after its base route.
        composable("${Screen.Panic.route}/{role}") { PanicRouteContent(settings, userId, nav).invoke(this, it) }
        composable(Screen.Settings.route)       { SettingsRouteContent(nav).invoke(this, it) }
        composable(Screen.Notifications.route)  { NotificationsRouteContent(nav, userId).invoke(this, it) }
        composable(Screen.Subscription.route)   { SubscriptionComposable(nav).invoke(this, it) }
        composable(Screen.Profile.route)        { ProfileComposable(nav).invoke(this, it) }
    }
}
