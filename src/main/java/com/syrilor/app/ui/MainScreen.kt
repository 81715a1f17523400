/*
 * Builds the GPS top bar and the role-based main screens in Compose. The top bar keeps its own
 * pulse flag and status text; a LaunchedEffect keyed on gpsUpdating and gpsEnabled sets them and
 * starts two child coroutines that undo them over time. MainScreen picks a screen from the session
 * role string. The child, relative and parent screens each load relations from GatewayApi in a
 * LaunchedEffect keyed on userId and keep a role-filtered count or list in remembered state. The
 * child and parent screens flip a visibility flag after loading, and animateFloatAsState follows
 * it to fade and scale their round button in.
 */
package com.syrilor.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.text.style.TextAlign
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.data.remote.RelationItem
import androidx.compose.material.icons.filled.Settings

// Simple programmatically drawn settings icon
@Composable
private fun SettingsIconContent() {
    // The Box centres its children on top of each other, so the dot, the ring and the eight tooth
    // canvases all share one 24 dp square.
    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        // centre dot
        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(Color.Black))
        // outer ring (approx)
        Box(modifier = Modifier.size(20.dp).border(2.dp, Color.Gray, CircleShape))
        // eight teeth lines
        repeat(8) { i ->
            val angle = (PI / 4 * i).toFloat() // 45 градусов между зубцами
            // The angle is i·π/4 radians. At i = 2 it is π/2, so dx ≈ 0 and dy = 1. Canvas y grows
            // downward, so that tooth runs from (12, 19) to (12, 24), straight below the centre.
            val dx = kotlin.math.cos(angle)
            val dy = kotlin.math.sin(angle)
            // The ring box is 20 dp wide and its border is drawn inside it, so its outer radius
            // equals r. Each tooth starts 3 dp inside that edge and ends 2 dp outside it.
            val r = 10f
            // Coordinates are in dp around a centre of 12 dp, so each tooth runs from radius 7 to
            // 12. At i = 0 it goes from (19, 12) to (24, 12).
            val sx = 12 + dx * (r - 3)
            val sy = 12 + dy * (r - 3)
            val ex = 12 + dx * (r + 2)
            val ey = 12 + dy * (r + 2)
            // One Canvas is composed per tooth. matchParentSize gives each one the full 24 dp box,
            // so the 12 dp centre lines up with the ring. Multiplying an Offset by the canvas
            // density turns the dp coordinates into pixels.
            Canvas(modifier = Modifier.matchParentSize()) {
                drawLine(Color.Gray, Offset(sx, sy) * density, Offset(ex, ey) * density, strokeWidth = 2f)
            }
        }
    }
}

/**
 * The caller supplies the base scale and alpha of the GPS icon. The local pulse replaces the scale
 * only while isAnimating is true. Tapping the icon calls onOpenGpsSettings, and the gear calls
 * onOpenSettings.
 */
@Composable
fun TopBarWithGps(gpsEnabled: Boolean,
                  gpsScale: Float,
                  gpsAlpha: Float,
                  onOpenSettings: () -> Unit,
                  onOpenGpsSettings: () -> Unit,
                  gpsUpdating: Boolean) {
    // Состояния
    var isAnimating by remember { mutableStateOf(false) }
    // remember has no key, so this initial text is computed only once. Later changes of gpsEnabled
    // reach the label only through the LaunchedEffect below.
    var gpsStatusText by remember { mutableStateOf(if (gpsEnabled) "GPS включён" else "Включите GPS") }

    // Анимация для увеличения иконки
    val animatedScale by animateFloatAsState(
        targetValue = if (isAnimating) 1.3f else gpsScale,
        animationSpec = tween(durationMillis = 300), label = ""
    )

    // Анимация пульсации и отображение текста
    LaunchedEffect(gpsUpdating, gpsEnabled) {
        // Restarts when gpsUpdating or gpsEnabled changes, so the text follows the provider state.
        if (gpsUpdating) {
            // Setting the flag here makes animatedScale start its 300 ms tween toward 1.3 at once,
            // before the pulse loop takes over.
            isAnimating = true
            // This text stays for the 3 s delay in showGpsStatus and is then replaced with the
            // enabled or disabled text.
            gpsStatusText = "GPS обновление…"
            // Анимация иконки с возвратом к исходному размеру
            launch {
                // These run in the effect's scope, so a change of gpsUpdating or gpsEnabled
                // cancels them before the effect starts again.
                animateGpsUpdate(
                    setAnimatingState = { isAnimating = it }
                )
            }
            // Отображение текста статуса
            launch {
                // This gpsEnabled is the value captured when the effect started; a change cancels
                // this timer.
                showGpsStatus(gpsEnabled) { gpsStatusText = it }
            }
        } else {
            // Если GPS уже включен, сразу показываем "GPS включён", иначе - "Включите GPS"
            gpsStatusText = if (gpsEnabled) "GPS включён" else "Включите GPS"
            // When gpsUpdating turns false mid-pulse, the restart cancels the loop. Clearing the
            // flag here returns the icon to gpsScale instead of leaving it at 1.3.
            isAnimating = false
        }
    }

    // SpaceBetween puts the GPS group at the left edge and the settings button at the right.
    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically){
        // GPS индикатор + подпись
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and the label share this tint, so both change colour together when
            // gpsEnabled flips.
            val gpsTint = if (gpsEnabled) Color(0xFF4CAF50) else Color.Gray
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = "GPS",
                modifier = Modifier
                    .size(26.dp)
                    .graphicsLayer {
                        // Scale and alpha are applied as a layer transform, so the 26 dp layout
                        // slot keeps its size while the icon pulses and the label beside it does
                        // not shift.
                        scaleX = animatedScale
                        scaleY = animatedScale
                        alpha = gpsAlpha
                    }
                    .clickable(onClick = onOpenGpsSettings),
                tint = gpsTint
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = gpsStatusText,
                color = gpsTint,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Настройки
        IconButton(onClick = onOpenSettings) {
            // The hand-drawn gear sits inside the IconButton's touch target.
            SettingsIconContent()
        }
    }
}

// После паузы возвращает обычный текст статуса GPS
private suspend fun showGpsStatus(
    gpsEnabled: Boolean,
    updateText: (String) -> Unit
) {
    // The pulse takes 6 × 250 = 1500 ms, so the "updating" text stays 1.5 s longer than the pulse.
    delay(3000)
    updateText(if (gpsEnabled) "GPS включён" else "Включите GPS")
}

// Анимация обновления GPS
private suspend fun animateGpsUpdate(
    setAnimatingState: (Boolean) -> Unit
) {
    // it = 0, 2 and 4 set true and 1, 3 and 5 set false, giving three pulses in 1500 ms. Each 250
    // ms step is shorter than the 300 ms tween, so the scale turns back before it reaches 1.3.
    repeat(6) {
        setAnimatingState(it % 2 == 0)
        delay(250)
    }
    // This leaves the flag false when the loop ends, so the icon rests at gpsScale.
    setAnimatingState(false)
}

// Picks the main screen for the session role.
@Composable
fun MainScreen(
    sessionRole: String?,
    userId: Int,
    onOpenRelations: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onStartAlarm: () -> Unit,
    onOpenClosedChat: () -> Unit,
    onLogout: () -> Unit
) {
    // Only the exact string "relative" selects the relative screen. Null and every other value
    // fall through to the child screen.
    if (sessionRole == "relative") {
        MainScreenRelative(
            userId = userId,
            onOpenRelations = onOpenRelations,
            onLogout = onLogout
        )
    } else {
        MainScreenChild(
            onOpenRelations = onOpenRelations,
            onOpenSettings = onOpenSettings,
            onOpenNotifications = onOpenNotifications,
            onStartAlarm = onStartAlarm,
            userId = userId
        )
    }
}

// Child screen: the notifications button and the SOS button with the count
// of close relatives. SOS starts the alarm, or opens relations when there are none.
@Composable
fun MainScreenChild(
    onStartAlarm: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenRelations: () -> Unit,
    userId: Int
) {
    // The count starts at 0, so sosEnabled is false until the load finishes.
    var relativesCount by remember { mutableStateOf(0) }
    var sosVisible by remember { mutableStateOf(false) }

    // Загружаем количество близких на старте
    LaunchedEffect(userId) {
        // A change of userId cancels this load and starts a new one for the new id.
        val relations = GatewayApi.getRelations(userId)
        // For relations with roles child, relative and relative, the count is 2.
        relativesCount = relations.count { it.role == "relative" }
        // The flag is set after the count, so the first frame in which the button fades in already
        // shows the loaded number.
        sosVisible = true // Показываем SOS после загрузки
    }

    // This is derived again on every recomposition. It decides the click target, the colour and
    // the label of the SOS button.
    val sosEnabled = relativesCount > 0

    // Анимация появления SOS
    val sosAlpha = animateFloatAsState(
        targetValue = if (sosVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 600)
    )
    // The scale grows from 0.8 to 1 over the same 600 ms as the alpha. Both are State objects and
    // are read through .value in the layer block.
    val sosScale = animateFloatAsState(
        targetValue = if (sosVisible) 1f else 0.8f,
        animationSpec = tween(durationMillis = 600)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(34.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(34.dp))

        // Кнопка уведомлений
        Button(
            onClick = { onOpenNotifications() },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF1976D2)
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = "🔔",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(Modifier.height(32.dp))

        // SOS кнопка с анимацией появления
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    // Reading the values inside the graphicsLayer block applies each animation
                    // frame as a layer transform.
                    alpha = sosAlpha.value
                    scaleX = sosScale.value
                    scaleY = sosScale.value
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Button(
                onClick = {
                    if (sosEnabled) {
                        // This path needs at least one relation with the role "relative".
                        onStartAlarm()
                    } else {
                        // With no relatives, the same button leads to the relations screen instead
                        // of the alarm.
                        onOpenRelations()
                    }
                },
                modifier = Modifier.size(220.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (sosEnabled) Common.RedMain else Color.Gray
                )
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "SOS",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    // A count of 2 shows "Близких: 2".
                    Text(
                        text = if (sosEnabled) "Близких: $relativesCount" else "Нет близких",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Если нет близких - показываем подсказку
            if (!sosEnabled) {
                // While loading, the count is 0, so this hint is composed too. The column stays
                // transparent until sosVisible turns true.
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Добавьте близких для доступа к функции SOS",
                    color = Color.Gray,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
        }
    }
}

// Relative screen: loads the linked children and shows a hint when there are none.
@Composable
fun MainScreenRelative(
    userId: Int,
    onOpenRelations: () -> Unit,
    onLogout: () -> Unit
) {
    // The list starts empty, so the hint column shows before the load finishes.
    var children by remember { mutableStateOf(emptyList<RelationItem>()) }

    LaunchedEffect(userId) {
        // Only entries whose role is "child" are kept. A new userId replaces the list when its
        // load completes.
        children = GatewayApi.getRelations(userId).filter { it.role == "child" }
    }

    // Если нет детей
    if (children.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "У вас пока нет добавленных детей",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Добавьте ребёнка по его ID",
                color = Color.Gray,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // The button has a fixed size of 200 × 50 dp instead of filling the column width.
            Button(
                onClick = { },
                modifier = Modifier.size(200.dp, 50.dp)
            ) {
                Text("Добавить ребёнка")
            }
        }
    }
}

/**
 * Uses the same load-then-fade pattern as MainScreenChild, but counts the "child" role and adds a
 * settings icon row. The round button opens relations whatever the count.
 */
@Composable
fun MainScreenParent(
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenRelations: () -> Unit,
    userId: Int
) {

    // The count starts at 0, so the button is grey and shows "Добавьте ребёнка" until the load
    // completes.
    var childrenCount by remember { mutableStateOf(0) }

    // 🔹 ANIMATION STATE
    var visible by remember { mutableStateOf(false) }

    // 🔹 LOAD CHILDREN, then show the button
    LaunchedEffect(userId) {
        // A change of userId cancels this load and starts a new one for the new id.
        val relations = GatewayApi.getRelations(userId)
        childrenCount = relations.count { it.role == "child" }
        // The flag is set only after the count, so the fade-in shows the loaded number.
        visible = true
    }

    // The by delegation makes sosAlpha and sosScale plain Floats, so the layer block below reads
    // them without .value.
    val sosAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(600)
    )

    val sosScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.8f,
        animationSpec = tween(600)
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // 🔹 ШЕСТЕРЁНКА
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // This settings button uses the library Settings icon instead of the hand-drawn gear
            // from the top bar.
            IconButton(onClick = onOpenSettings) {
                Icon(
                    imageVector = Icons.Default.Settings,
                    contentDescription = "Настройки"
                )
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // 🔹 УВЕДОМЛЕНИЯ
        Button(
            onClick = onOpenNotifications,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp), // 🔥 сузили по краям
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF1976D2) // 🔥 синий
            )
        ) {
            Text("Уведомления")
        }

        Spacer(modifier = Modifier.height(32.dp))

        // 🔘 КРУГЛАЯ КНОПКА
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    alpha = sosAlpha
                    scaleX = sosScale
                    scaleY = sosScale
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            // The click always goes to onOpenRelations. Only the colour and the text depend on
            // childrenCount.
            Button(
                onClick = onOpenRelations,
                modifier = Modifier.size(220.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (childrenCount > 0)
                        Color(0xFF4CAF50)
                    else
                        Color.Gray
                )
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {

                    // A count of 3 shows "Детей: 3". Zero shows "Детей: 0" above the add hint.
                    Text(
                        "Детей: $childrenCount",
                        style = MaterialTheme.typography.headlineSmall,
                        color = Color.White
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    Text(
                        if (childrenCount > 0)
                            "Дети в безопасности"
                        else
                            "Добавьте ребёнка",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White
                    )
                }
            }
        }
    }
}
