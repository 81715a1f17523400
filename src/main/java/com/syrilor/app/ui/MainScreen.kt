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
import androidx.compose.runtime.rememberCoroutineScope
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

// Simple programmatically drawn settings icon
@Composable
private fun SettingsIconContent() {
    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        // centre dot
        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(Color.Black))
        // outer ring (approx)
        Box(modifier = Modifier.size(20.dp).border(2.dp, Color.Gray, CircleShape))
        // eight teeth lines
        repeat(8) { i ->
            val angle = (PI / 4 * i).toFloat() // 45 градусов между зубцами
            val dx = kotlin.math.cos(angle)
            val dy = kotlin.math.sin(angle)
            val r = 10f
            // Coordinates are raw canvas units around a centre of 12, so each tooth runs from
            // radius 7 to 12. At i = 0 it goes from (19, 12) to (24, 12).
            val sx = 12 + dx * (r - 3)
            val sy = 12 + dy * (r - 3)
            val ex = 12 + dx * (r + 2)
            val ey = 12 + dy * (r + 2)
            // Each tooth draws in its own Canvas, stacked over the whole Box.
            Canvas(modifier = Modifier.matchParentSize()) {
                drawLine(Color.Gray, Offset(sx, sy), Offset(ex, ey), strokeWidth = 2f)
            }
        }
    }
}

@Composable
fun TopBarWithGps(gpsEnabled: Boolean,
                  gpsScale: Float,
                  gpsAlpha: Float,
                  onOpenSettings: () -> Unit,
                  onOpenGpsSettings: () -> Unit,
                  gpsUpdating: Boolean) {
    val scope = rememberCoroutineScope()

    // Состояния
    var isAnimating by remember { mutableStateOf(false) }
    // This is read once when first composed. Later changes to gpsEnabled reach it only through the
    // effect below.
    var gpsStatusText by remember { mutableStateOf(if (gpsEnabled) "GPS включён" else "Включите GPS") }

    // Анимация для увеличения иконки
    val animatedScale by animateFloatAsState(
        targetValue = if (isAnimating) 1.3f else gpsScale,
        animationSpec = tween(durationMillis = 300), label = ""
    )

    // Анимация пульсации и отображение текста
    LaunchedEffect(gpsUpdating) {
        // The effect restarts only when gpsUpdating changes. A change in gpsEnabled alone does not
        // rerun it.
        if (gpsUpdating) {
            isAnimating = true
            gpsStatusText = "GPS обновление…"
            // Анимация иконки с возвратом к исходному размеру
            scope.launch {
                // These run in the composable's scope, not the effect's. They keep going if
                // gpsUpdating turns false first, and stop only when TopBarWithGps leaves
                // composition.
                animateGpsUpdate(
                    setAnimatingState = { isAnimating = it }
                )
            }
            // Отображение текста статуса
            scope.launch {
                // This gpsEnabled is the value captured when the effect started. After 3000 ms it
                // overwrites whatever text is showing then.
                showGpsStatus(gpsEnabled) { gpsStatusText = it }
            }
        } else {
            // Если GPS уже включен, сразу показываем "GPS включён", иначе - "Включите GPS"
            gpsStatusText = if (gpsEnabled) "GPS включён" else "Включите GPS"
            isAnimating = false
        }
    }

    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically){
        // GPS индикатор + подпись
        Row(verticalAlignment = Alignment.CenterVertically) {
            val gpsTint = if (gpsEnabled) Color(0xFF4CAF50) else Color.Gray
            Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.LocationOn,
                contentDescription = "GPS",
                modifier = Modifier
                    .size(26.dp)
                    .graphicsLayer {
                        // graphicsLayer scales only the drawing, so the 26 dp layout slot and the
                        // text beside it do not move.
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
            SettingsIconContent()
        }
    }
}

// После паузы возвращает обычный текст статуса GPS
private suspend fun showGpsStatus(
    gpsEnabled: Boolean,
    updateText: (String) -> Unit
) {
    delay(3000)
    updateText(if (gpsEnabled) "GPS включён" else "Включите GPS")
}

// Анимация обновления GPS
private suspend fun animateGpsUpdate(
    setAnimatingState: (Boolean) -> Unit
) {
    // This alternates true/false six times at 250 ms, giving three pulses in 1500 ms. Each 300 ms
    // tween is retargeted before it finishes, so the icon never fully reaches 1.3.
    repeat(6) {
        setAnimatingState(it % 2 == 0)
        delay(250)
    }
    // This ensures the icon settles back to gpsScale after the last step.
    setAnimatingState(false)
}
