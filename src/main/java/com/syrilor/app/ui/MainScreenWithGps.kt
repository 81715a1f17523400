/*
 * Shows the main screen for a user and decides what appears around the role-specific content.
 * Location permission is checked first: without fine location the user sees a permission screen,
 * or, after dismissing it, a top bar with GPS dimmed plus the role content. With permission, a
 * remembered GpsManager supplies fix state and coordinates, and a lifecycle observer refreshes the
 * system GPS toggle and the permission on every resume. Push events store or clear the alarm id in
 * settings, and one alarm-status request per role and user chooses between a helper dialog and the
 * panic screen. handleStartAlarm applies the same helper and relative rules through callbacks
 * instead of screen state.
 */
package com.syrilor.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.syrilor.app.PushEvent
import com.syrilor.app.PushEvents
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.domain.LocalizationManager
import com.syrilor.app.gps.GpsManager
import kotlinx.coroutines.launch

@Composable
fun MainScreen(
    role: String,
    userId: Int,
    settings: SettingsDataStore,
    fromVoice: Boolean,
    onOpenSettings: () -> Unit,
    onStartAlarm: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenPanicScreen: () -> Unit,
    onOpenRelations: () -> Unit,
    onBackToMain: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared between the location listener, which writes it, and both TopBarWithGps calls, which
    // read it; remember keeps it across recompositions but not across process recreation.
    val gpsUpdating = remember { mutableStateOf(false) }

    // Keyed on fromVoice, so the alarm starts once each time the flag becomes true, not on every
    // recomposition; voiceHandled is saved with Main's back stack entry, so showing Main again
    // does not start it anew.
    var voiceHandled by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(fromVoice) {
        if (fromVoice && !voiceHandled) {
            voiceHandled = true
            onStartAlarm()
        }
    }

    // Отслеживание состояния GPS
    var isGpsOn by remember { mutableStateOf(false) }
    
    // Initial read of the system GPS provider toggle, which can differ from gpsManager.enabled;
    // the top bar's icon state follows this value.
    LaunchedEffect(Unit) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }
    
    val lifecycleOwner = LocalLifecycleOwner.current
    val hasLocationPermission = remember { mutableStateOf(false) }
    // Adding the observer while the owner is already resumed delivers events up to ON_RESUME to it
    // at once, so both checks also run immediately, not only after returning from location
    // settings or the permission dialog.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                // The system permission dialog pauses the activity too, so its answer counts on return.
                hasLocationPermission.value = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Removing the observer on dispose, or when lifecycleOwner changes, keeps a stale
            // lambda from writing into state of a composition that is gone.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    
    // Проверяем разрешение на геолокацию
    val permissionDismissed = remember { mutableStateOf(false) }
    
    LaunchedEffect(Unit) {
        // Only ACCESS_FINE_LOCATION counts, so if the user grants only approximate location,
        // hasLocationPermission stays false and the screen takes a no-permission path.
        hasLocationPermission.value = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
    
    // Until fine location is granted or the prompt is dismissed, nothing below this point is
    // composed: no GpsManager, push collector, alarm-status request or role content.
    if (!hasLocationPermission.value && !permissionDismissed.value) {
        // The request result is not read through a callback here; the ON_RESUME observer picks up
        // the answer when the activity resumes after the system dialog.
        PermissionScreen(
            onRequest = {
                val activity = context as Activity
                activity.requestPermissions(
                    arrayOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    1001
                )
            },
            onDismiss = {
                permissionDismissed.value = true
            }
        )
        return
    }
    
    // Если разрешение не дано, показываем главный экран без GPS
    if (!hasLocationPermission.value && permissionDismissed.value) {
        TopBarWithGps(
            gpsEnabled = false,
            gpsScale = 1f,
            gpsAlpha = 0.5f,
            onOpenSettings = onOpenSettings,
            onOpenGpsSettings = {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                context.startActivity(intent)
            },
            gpsUpdating = gpsUpdating.value
        )
        
        // Показываем основной контент
        when (role) {
            "helper", "parent" -> MainScreenParent(onOpenSettings, onOpenNotifications, onOpenRelations, userId)
            "child" -> MainScreenChild(onStartAlarm, onOpenSettings, onOpenNotifications, onOpenRelations, userId)
            else -> Unit
        }
        return
    }
    
    // Created only once permission is granted; remember keeps a single manager across
    // recompositions, and the effect below stops it when this part of the composition leaves.
    val gpsManager = remember { GpsManager(context) }
    DisposableEffect(gpsManager) { onDispose { gpsManager.stop() } }
    // collectAsState without an initial value reads the current value of enabled, lat and lon,
    // which are state flows, and recomposes when they change.
    val gpsEnabled by gpsManager.enabled.collectAsState()
    
    val gpsLatSnapshot by gpsManager.lat.collectAsState()
    val gpsLonSnapshot by gpsManager.lon.collectAsState()
    
    // Анимация для GPS кнопки
    val gpsScale by animateFloatAsState(
        targetValue = if (gpsEnabled) 1f else 0.8f,
        animationSpec = tween(durationMillis = 600)
    )
    val gpsAlpha by animateFloatAsState(
        targetValue = if (gpsEnabled) 1f else 0.5f,
        animationSpec = tween(durationMillis = 600)
    )

    val alarmId by settings.alarmIdFlow.collectAsState(initial = 0)

    // Состояния для диалога помощника
    var showHelperDialog by remember { mutableStateOf(false) }
    // Filled only by the alarm-status effect when this user is a helper who has not chosen yet;
    // the dialog reads these values.
    var helperAlarmId by remember { mutableStateOf(0) }
    var helperOwnerPhone by remember { mutableStateOf("") }
    var helperChildName by remember { mutableStateOf("") }
    var helperDistance by remember { mutableStateOf(0) }

    // The animated values are used only while the system GPS provider is on; when it is off, the
    // icon is drawn at a fixed scale of 1 and alpha of 0.5, whatever the manager reports.
    TopBarWithGps(
        gpsEnabled = isGpsOn,
        gpsScale = if (isGpsOn) gpsScale else 1f,
        gpsAlpha = if (isGpsOn) gpsAlpha else 0.5f,
        onOpenSettings = onOpenSettings,
        onOpenGpsSettings = {
            // Открываем настройки геолокации
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            context.startActivity(intent)
        },
        gpsUpdating = gpsUpdating.value
    )

    // Запускаем GPS менеджер
    if (hasLocationPermission.value) {
        // The manager whose state and position this screen reads is the one that is started.
        // Runs once per composition of this screen. The listener is set before start() is called.
        LaunchedEffect(Unit) {
            // The callback ignores the coordinates it receives; the screen reads position from the
            // manager's lat and lon states instead.
            gpsManager.setOnLocationChangedListener { _, _ ->
                if (userId != 0) {
                    gpsUpdating.value = true
                    gpsUpdating.value = false
                }
            }
            gpsManager.start()
        }
    }

    // Слушаем события от push-уведомлений
    LaunchedEffect(Unit) {
        // collect never returns while this composition lives; leaving the screen cancels the
        // effect and ends the subscription.
        PushEvents.flow.collect { event ->
            Log.d("MainScreen", "Received push event: $event")
            
            // All three alarm events route back to main, while the start event saves the new id
            // and cancel or timeout clears it, so settings.alarmIdFlow tracks the latest push.
            // Invite events are only logged.
            when (event) {
                is PushEvent.AlarmStarted -> {
                    // Сохраняем alarm_id
                    settings.saveAlarmId(event.alarmId)
                    Log.d("MainScreen", "Alarm started ${event.alarmId}")
                    // Возвращаемся на главный экран
                    onBackToMain()
                }
                
                is PushEvent.AlarmCancelled -> {
                    // Очищаем alarm_id
                    settings.clearAlarmId()
                    Log.d("MainScreen", "Alarm cancelled ${event.alarmId}")
                    // Возвращаемся на главный экран
                    onBackToMain()
                }
                
                is PushEvent.AlarmTimeout -> {
                    // Очищаем alarm_id
                    settings.clearAlarmId()
                    Log.d("MainScreen", "Alarm timeout ${event.alarmId}")
                    // Возвращаемся на главный экран
                    onBackToMain()
                }
                
                is PushEvent.InviteReceived -> {
                    Log.d("MainScreen", "Invite received from ${event.inviterName}")
                }
                
                is PushEvent.InviteResult -> {
                    Log.d("MainScreen", "Invite result: ${event.status} (${event.inviteId})")
                }

                else -> Unit
            }
        }
    }

    // Обработка статуса тревоги из API
    LaunchedEffect(role, userId) {
        // A userId of 0 means there is no user to ask about, so neither settings nor dialogs are
        // touched.
        if (userId == 0) return@LaunchedEffect
        
        // The effect is keyed only on role and userId, so it sends the coordinates current when it
        // starts; later GPS fixes do not send the request again.
        val response = GatewayApi.getAlarmStatus(userId, gpsLatSnapshot, gpsLonSnapshot)
        // A missing alarm id is treated as 0. Example: alarmId 42 saves 42 and continues, while
        // null becomes 0, clears the stored id and stops at the next check.
        val apiAlarmId = response.alarmId ?: 0
        
        // Сохраняем или очищаем alarm_id в зависимости от ответа
        if (apiAlarmId > 0) {
            settings.saveAlarmId(apiAlarmId)
        } else {
            settings.clearAlarmId()
        }
        
        if (apiAlarmId == 0) return@LaunchedEffect
        
        // If the response does not list this user as a participant, the stored alarm id is still
        // updated, but no dialog or navigation follows.
        val me = response.participants.firstOrNull { it.userId == userId } ?: return@LaunchedEffect
        
        if (me.role == "helper") {
            val isHelping = me.isHelping
            
            // isHelping codes match the values sent by the dialog buttons below: 1 agrees and 2
            // declines, while null or 0 means no answer yet. Any other value matches no branch, so
            // nothing happens.
            when {
                // Пользователь еще не сделал выбор
                isHelping == null || isHelping == 0 -> {
                    // Находим данные владельца тревоги
                    val alarmOwner = response.participants.find { it.role == "child" }
                    
                    // Показываем диалог
                    helperAlarmId = apiAlarmId
                    // The alarm owner is the first participant with role "child"; if none is
                    // listed, the dialog shows empty name and phone.
                    helperOwnerPhone = alarmOwner?.phone ?: ""
                    helperChildName = alarmOwner?.fullName ?: ""
                    helperDistance = me.distance
                    showHelperDialog = true
                }
                
                // Пользователь согласился помочь - открываем PanicScreen
                isHelping == 1 -> {
                    onOpenPanicScreen()
                }
                
                // Пользователь отказался от помощи - ничего не делаем
                isHelping == 2 -> {
                    // Ничего не делаем
                }
            }
        }
        
        // Если пользователь родственник, то при любой активной тревоге открываем PanicScreen
        if (me.role == "relative") {
            // This check runs for relatives regardless of any helping answer, and only after an
            // alarm id other than 0 has come back.
            onOpenPanicScreen()
        }
    }

    // Диалог помощника
    if (showHelperDialog) {
        // Labels are resolved on each recomposition while the dialog is showing, each with a
        // Russian fallback when the key has no translation.
        val titleText = LocalizationManager.t("main_alarm_title", "Тревога!")
        val childLabel = LocalizationManager.t("main_child_label", "Ребёнок:")
        val phoneLabel = LocalizationManager.t("main_phone_label", "Телефон:")
        val distanceLabel = LocalizationManager.t("main_distance_label", "Расстояние:")
        val helpQuestion = LocalizationManager.t("main_help_question", "Поможешь?")
        val yesText = LocalizationManager.t("main_yes", "Да")
        val noText = LocalizationManager.t("main_no", "Нет")
        // The empty onDismissRequest keeps back presses and outside taps from closing the dialog,
        // so a helper must pick Yes or No.
        AlertDialog(
            onDismissRequest = { /* не закрываем диалог */ },
            confirmButton = {
                Button(onClick = {
                    // Отвечаем "Да"
                    scope.launch {
                        // Sends code 1, agreement; the panic screen opens only when the call
                        // returns true, but the dialog closes once the call has returned, whatever
                        // the result.
                        val response = GatewayApi.sendHelpResponse(helperAlarmId, userId, 1)
                        Log.d("MainScreen", "Help offer response: $response")
                        if (response) {
                            // Переходим на PanicScreen
                            onOpenPanicScreen()
                        }
                        // Закрываем диалог только если получили ответ от сервера
                        showHelperDialog = false
                    }
                }) {
                    Text(yesText)
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        // Отвечаем "Нет"
                        scope.launch {
                            // Sends code 2, decline; the result is only logged and the dialog then
                            // closes, so the helper stays on the main screen.
                            val response = GatewayApi.sendHelpResponse(helperAlarmId, userId, 2)
                            Log.d("MainScreen", "Help decline response: $response")
                            // Закрываем диалог только если получили ответ от сервера
                            showHelperDialog = false
                        }
                    },
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Gray),
                    border = ButtonDefaults.outlinedButtonBorder.copy(
                        width = 2.dp,
                        brush = SolidColor(Color.Gray)
                    )
                ) {
                    Text(noText)
                }
            },
            title = { Text(titleText) },
            text = {
                Column {
                    Text(childLabel)
                    Text(
                        text = helperChildName,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(phoneLabel)
                    Text(
                        text = helperOwnerPhone,
                        color = Color(0xFF1E88E5),
                        modifier = Modifier.clickable { 
                            // Открываем телефонную трубку при клике на номер
                            val intent = Intent(Intent.ACTION_DIAL).apply {
                                // ACTION_DIAL with a tel: URI opens the dialer with the number
                                // filled in but does not place the call. An empty phone gives just
                                // "tel:".
                                data = Uri.parse("tel:${helperOwnerPhone}")
                            }
                            context.startActivity(intent)
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Distance is shown as a whole number with a metre suffix. Example: 350 with
                    // the default label renders "Расстояние: 350 м".
                    Text("$distanceLabel ${helperDistance} м")
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(helpQuestion)
                }
            }
        )
    }

    // Helper and parent share one layout, and child gets the alarm-start callback. Any other role
    // renders only the top bar and any dialog.
    when (role) {
        "helper",
        "parent" -> MainScreenParent(onOpenSettings, onOpenNotifications, onOpenRelations, userId)
        "child" -> MainScreenChild(onStartAlarm, onOpenSettings, onOpenNotifications, onOpenRelations, userId)
        else -> Unit
    }
}

/**
 * Suspends for one alarm-status request and reports through the setters instead of screen state.
 * Unlike the effect in MainScreen, it does not save or clear the alarm id in settings and does not
 * stop when no alarm id comes back.
 */
suspend fun handleStartAlarm(
    userId: Int,
    onOpenPanicScreen: () -> Unit,
    setShowDialog: (Boolean) -> Unit,
    setAlarmId: (Int) -> Unit,
    setPhone: (String) -> Unit,
    setChildName: (String) -> Unit,
    setDistance: (Int) -> Unit,
    gpsLat: Double?,
    gpsLon: Double?
) {
    // Latitude goes into gpsX and longitude into gpsY, the same order MainScreen uses when it
    // passes its snapshots by position.
    val status = GatewayApi.getAlarmStatus(userId = userId, gpsX = gpsLat, gpsY = gpsLon)
    // Returns without calling any callback when this user is not among the participants.
    val me = status.participants.find { it.userId == userId } ?: return

    if (me.role == "helper") {
        // helper who has not answered yet (or declined) → show the helper dialog
        if (me.isHelping == null || me.isHelping == 0) {
            val child = status.participants.find { it.role == "child" }
            // A missing alarm id is passed as 0. The setters run before setShowDialog(true), so
            // the dialog values are in place before the dialog is shown. A helper with isHelping 1
            // or 2 gets no callback here.
            setAlarmId(status.alarmId ?: 0)
            setPhone(child?.phone ?: "")
            setChildName(child?.fullName ?: "")
            setDistance(me.distance)
            setShowDialog(true)
        }
    } else if (me.role == "relative") {
        // relative → abrir panic screen
        setAlarmId(status.alarmId ?: 0)
        // Unlike the effect in MainScreen, a relative's alarm id is reported through setAlarmId
        // before the panic screen opens.
        onOpenPanicScreen()
    }
}
