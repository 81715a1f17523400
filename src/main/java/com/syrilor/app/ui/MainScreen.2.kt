package com.syrilor.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.data.remote.RelationItem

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
    // Any other role, including null, gets the child screen.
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
    // Starts at 0, which makes SOS disabled until the load finishes. sosVisible keeps the button
    // at alpha 0 meanwhile, so the gray "no relatives" state does not flash before the real count
    // arrives.
    var relativesCount by remember { mutableStateOf(0) }
    var sosVisible by remember { mutableStateOf(false) }

    // Загружаем количество близких на старте
    LaunchedEffect(userId) {
        // Keyed on userId: a new id cancels this load and starts another. sosVisible is set only
        // after the count, so the button fades in once the count is known.
        val relations = GatewayApi.getRelations(userId)
        relativesCount = relations.count { it.role == "relative" }
        sosVisible = true // Показываем SOS после загрузки
    }

    // Derived on each recomposition. For example, two "relative" entries give true, a red button
    // and the text "Близких: 2".
    val sosEnabled = relativesCount > 0

    // Анимация появления SOS
    val sosAlpha = animateFloatAsState(
        targetValue = if (sosVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 600)
    )
    // Runs together with the alpha: 0.8→1 and 0→1 over the same 600 ms, so the button grows while
    // fading in.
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
                    // The state is read inside the graphicsLayer block, so each animation frame
                    // updates only the layer and does not recompose the SOS content.
                    alpha = sosAlpha.value
                    scaleX = sosScale.value
                    scaleY = sosScale.value
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With no relatives, the button opens relations instead of starting the alarm.
            Button(
                onClick = {
                    if (sosEnabled) {
                        onStartAlarm()
                    } else {
                        onOpenRelations()
                    }
                },
                modifier = Modifier.size(220.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (sosEnabled) Color(0xFFE53935) else Color.Gray
                )
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "SOS",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = if (sosEnabled) "Близких: $relativesCount" else "Нет близких",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Если нет близких - показываем подсказку
            if (!sosEnabled) {
                // Also shown before the load completes, since the count is still 0 then.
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
    // Starts empty, so the empty-state hint shows until the load completes, as well as when there
    // are no children.
    var children by remember { mutableStateOf(emptyList<RelationItem>()) }

    LaunchedEffect(userId) {
        // Only entries with role "child" are kept.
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
            Button(
                onClick = { },
                modifier = Modifier.size(200.dp, 50.dp)
            ) {
                Text("Добавить ребёнка")
            }
        }
    }
}
