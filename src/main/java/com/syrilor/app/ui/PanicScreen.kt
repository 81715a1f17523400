/*
 * Shows the alarm screen for a user taking part in an active alarm, picking a child layout or a
 * helper/parent layout by role. PanicScreen owns a GpsManager for as long as it stays composed and
 * builds a refreshStatus lambda. The lambda sends the current position through refreshAlarmStatus,
 * but skips the same coordinates if they were sent within the last 60 seconds. PanicScreen and
 * each role screen call this lambda on a one-minute loop and on every coordinate change, so the
 * throttle merges their overlapping calls. Each role screen listens on PushEvents.flow and
 * switches to a finished state when an alarm_stopped or alarm_canceled event arrives. The parent
 * screen also tracks participants and the alarm owner's location, and offers map, call, cancel and
 * respond actions.
 */
package com.syrilor.app.ui

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syrilor.app.PushEvents
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.AlarmParticipant
import com.syrilor.app.gps.GpsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PanicScreen(
    role: String,
    onBack: () -> Unit,
    userId: Int,
    settings: SettingsDataStore
) {
    val context = LocalContext.current
    // This scope belongs to the composition, so any status request still running is cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()

    // The remember keeps one GpsManager across recompositions. The Unit key starts it once while
    // this screen stays composed, and it stops when the screen goes.
    val gpsManager = remember { GpsManager(context) }
    LaunchedEffect(Unit) { gpsManager.start() }
    DisposableEffect(gpsManager) { onDispose { gpsManager.stop() } }
    // Both values are nullable, and refreshStatus sends nothing while either one is null.
    val lat by gpsManager.lat.collectAsState()
    val lon by gpsManager.lon.collectAsState()

    // Периодическое и событийное обновление статуса
    var lastSentLat by remember { mutableStateOf<Double?>(null) }
    var lastSentLon by remember { mutableStateOf<Double?>(null) }
    var lastRequestTime by remember { mutableStateOf(0L) }


    // The lambda is rebuilt on each recomposition, but it reads lat, lon and the remembered
    // throttle state through their delegates at call time. Older copies held by long-running
    // effects therefore still see current values.
    val refreshStatus = {
        val now = SystemClock.elapsedRealtime()
        val currentLat = lat
        val currentLon = lon
        if (currentLat != null && currentLon != null) {
            // For example, a fix of (55.75, 37.61) is sent at elapsed time 100000. The same fix at
            // 130000 gives 30000 < 60000 and is skipped. At 160000 the difference is 60000, which
            // is not below the limit, so it is sent again. A different fix at 110000 is sent at
            // once.
            val recentlySent = (lastSentLat == currentLat && lastSentLon == currentLon && now - lastRequestTime < 60_000L)
            if (!recentlySent) {
                // The throttle state is written before the coroutine starts, so a second call in
                // the same frame already sees these coordinates as recently sent.
                lastRequestTime = now
                lastSentLat = currentLat
                lastSentLon = currentLon
                scope.launch {
                    refreshAlarmStatus(userId, currentLat, currentLon)
                }
            }
        }
    }

    // This loop resends at least once a minute even when the device does not move. It stops when
    // PanicScreen leaves the composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            refreshStatus()
        }
    }

    // This runs on first composition and again whenever either coordinate changes.
    LaunchedEffect(lat, lon) {
        refreshStatus()
    }

    // Any other role draws nothing, but GPS tracking and status refresh above keep running.
    when (role) {
        "child" -> PanicScreenChild(onBack, refreshStatus, lat, lon, gpsManager, userId, settings)

        "helper", "parent" -> PanicScreenParent(onBack, userId, settings, refreshStatus, lat, lon, gpsManager)
    }
}

@Composable
fun PanicScreenChild(
    onBack: () -> Unit,
    refreshStatus: () -> Unit,
    lat: Double?,
    lon: Double?,
    gpsManager: GpsManager,
    userId: Int,
    settings: SettingsDataStore
) {

    // isFinished switches the layout, while showStopped only controls the dialog. Dismissing the
    // dialog therefore keeps the finished layout.
    var isFinished by remember { mutableStateOf(false) }
    var showStopped by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The collector stays suspended for the screen's lifetime. The event type is trimmed and
        // lowercased, so " Alarm_Stopped " matches, and all other types are ignored.
        PushEvents.flow.collect { event ->
            val eventType = event.type?.trim()?.lowercase()
            if (eventType == "alarm_stopped" || eventType == "alarm_canceled") {
                isFinished = true
                showStopped = true
            }
        }
    }

    // This repeats the trigger in PanicScreen. With the same coordinates, the throttle lets only
    // one of the two calls send.
    LaunchedEffect(lat, lon) {
        refreshStatus()
    }

    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            refreshStatus()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Before the alarm finishes, no way back is shown. A 24 dp spacer holds the place the back
        // link takes later.
        if (isFinished) {
            Text(
                "← Назад",
                modifier = Modifier
                    .clickable { onBack() }
                    .padding(bottom = 24.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            Spacer(Modifier.height(24.dp))
        }

        Spacer(Modifier.height(32.dp))

        if (!isFinished) {
            Text(
                "Сигнал отправлен близким\nОжидаем помощи",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )

        }


        if (isFinished) {
            Text(
                "Тревога завершена.\nВы можете вернуться на главный экран.",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center)
        }
    }

    // The dialog sits outside the Column so it overlays the content instead of being laid out
    // inside it.
    if (showStopped) {
        AlertDialog(
            onDismissRequest = { showStopped = false },
            title = { Text("Тревога завершена") },
            confirmButton = { Button(onClick = { showStopped = false }) { Text("OK") } }
        )
    }
}

@Composable
fun PanicScreenParent(
    onBack: () -> Unit,
    userId: Int,
    settings: SettingsDataStore,
    refreshStatus: () -> Unit,
    lat: Double?,
    lon: Double?,
    gpsManager: GpsManager,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value is 0 until the data store emits, and 0 is treated here as no known alarm.
    val alarmIdState = settings.alarmIdFlow.collectAsState(initial = 0)
    val alarmId by alarmIdState
    // The State objects are kept next to their delegated variables so they can be handed to
    // stopParentAlarm and respondToParentAlarm, which update them from a coroutine.
    val isFinishedState = remember { mutableStateOf(false) }
    var isFinished by isFinishedState
    val showStoppedState = remember { mutableStateOf(false) }
    var showStopped by showStoppedState
    val participantsState = remember { mutableStateOf<List<AlarmParticipant>>(emptyList()) }
    var participants by participantsState
    var ownerLat by remember { mutableStateOf<Double?>(null) }
    var ownerLon by remember { mutableStateOf<Double?>(null) }
    var loading by remember { mutableStateOf(true) }

    // This reads alarmId at launch time. If it is still the initial 0, nothing happens, and the
    // alarmId-keyed effect below covers the value once it loads.
    LaunchedEffect(userId) {
        if (alarmId > 0) {
            refreshStatus()
        }
    }
    LaunchedEffect(alarmId) {
        if (alarmId > 0) {
            refreshStatus()
        }
    }

    LaunchedEffect(lat, lon) {
        refreshStatus()
    }

    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000L)
            refreshStatus()
        }
    }

    LaunchedEffect(Unit) {
        PushEvents.flow.collect { event ->
            val eventType = event.type?.trim()?.lowercase()
            when (eventType) {

                "participants_update_accurate" -> {
                    // The current list is passed in, and the callback receives the new list plus
                    // an optional owner coordinate pair.
                    parseParticipantsOwner(event, participants) { list, owner ->
                        participants = list

                        // Inside this block, lat and lon are the owner's coordinates and shadow
                        // this device's GPS parameters.
                        owner?.let { (lat, lon) ->
                            ownerLat = lat
                            ownerLon = lon

                            // The owner fields are set at once so the map button works
                            // immediately. Saving the location for later runs in the background.
                            scope.launch {
                                settings.saveLastAlarmLocation(
                                    lat = lat,
                                    lon = lon
                                )
                            }
                        }
                    }
                }



                "alarm_stopped", "alarm_canceled" -> {
                    isFinished = true
                    showStopped = true
                    // The stored alarm id is cleared so this alarm is no longer held in settings
                    // once it has ended.
                    scope.launch {
                        settings.clearAlarmId()
                    }
                }
            }
        }
    }


    // --- КОНТЕНТ ---
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {

            if (isFinished) {
    Text(
        "← Назад",
        modifier = Modifier
            .clickable { onBack() }
            .padding(bottom = 24.dp),
        style = MaterialTheme.typography.bodyLarge
    )
            } else {
                Spacer(Modifier.height(24.dp))
            }

        if (!isFinished) {
            Button(
                onClick = {
                    if (ownerLat != null && ownerLon != null) {
                        // For an owner at (55.75, 37.61), this builds
                        // "geo:55.75,37.61?q=55.75,37.61". The q part asks the map app to place a
                        // marker at that point.
                        val uri = Uri.parse("geo:$ownerLat,$ownerLon?q=$ownerLat,$ownerLon")
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6200EE)),
                modifier = Modifier.fillMaxWidth()) {
                Text("Открыть маршрут к ребёнку")
            }
            Spacer(Modifier.height(12.dp))

            // meInList is null until a participants update includes this user. In that case the
            // cancel button stays hidden and the respond button is shown.
            val meInList = participants.find { it.userId == userId }
            // Only a participant whose role is relative is offered the cancel action.
            if (meInList?.role == "relative") {
                Button(
                    onClick = {
                        scope.launch {
                            // ОТМЕНА тревоги
                            // Finished state is set only when the gateway confirms the stop.
                            stopParentAlarm(settings, alarmIdState, isFinishedState, showStoppedState)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Common.RedMain),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Отменить тревогу")
                }
                Spacer(Modifier.height(12.dp))
            }

            Spacer(Modifier.height(12.dp))

            val isHelping = meInList?.isHelping
            // The button is shown unless this user is listed with isHelping equal to 1. It
            // therefore also appears when the user is not in the list yet.
            if (!(meInList != null && isHelping == 1)) {
                OutlinedButton(
                    onClick = { scope.launch { respondToParentAlarm(userId, alarmIdState, participantsState) } },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF6200EE)),
                    border = ButtonDefaults.outlinedButtonBorder.copy(width = 2.dp, brush = SolidColor(Color(0xFF6200EE))),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Пойду на помощь")
                }
                Spacer(Modifier.height(24.dp))
            }
        }

        if (!isFinished && participants.isNotEmpty()) {
            Text(
                "Участники тревоги:",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            participants.forEach { p ->
                val isMe = p.userId == userId
                // For example, isHelping 1 gives " (Поможет)" and a helper role otherwise gives "
                // (Ближайший)". An unknown role leaves only the leading space.
                val mark = if (p.isHelping == 1) " (Поможет)" else " ${translateRole(p.role)}"

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "${if (isMe) "Я" else p.fullName}$mark",
                        style = MaterialTheme.typography.bodyLarge
                    )

                    if (!isMe) {
                        Text(
                            text = p.phone,
                            color = Color(0xFF1E88E5),
                            modifier = Modifier.clickable {
                                // ACTION_DIAL opens the dialer with the number filled in. The user
                                // still has to start the call.
                                val intent = Intent(Intent.ACTION_DIAL)
                                intent.data = Uri.parse("tel:${p.phone}")
                                context.startActivity(intent)
                            }
                        )
                    }

                    Text(
                        "Расстояние: ${p.distance} м",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // After an alarm_stopped or alarm_canceled event, the action buttons and participant list
        // disappear and only this message and the back link remain.
        if (isFinished) {
    Text(
        "Тревога завершена.\nВы можете вернуться на главный экран.",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Center
    )
        }
    }

    if (showStopped) {
        AlertDialog(
            onDismissRequest = { showStopped = false },
            title = { Text("Тревога завершена") },
            confirmButton = { Button(onClick = { showStopped = false }) { Text("OK") } }
        )
    }
}

/**
 * This maps a participant role to a label in parentheses, and any other role gives an empty
 * string.
 */
fun translateRole(role: String): String {
    return when (role) {
        "relative" -> "(Близкий)"
        "helper" -> "(Ближайший)"
        else -> ""
    }
}
