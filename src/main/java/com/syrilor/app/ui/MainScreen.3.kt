package com.syrilor.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.syrilor.app.data.remote.GatewayApi

@Composable
fun MainScreenParent(
    onOpenSettings: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenRelations: () -> Unit,
    userId: Int
) {

    // Starts at 0, so the first frames would show the gray "no children" state. That state stays
    // hidden because visible is still false.
    var childrenCount by remember { mutableStateOf(0) }

    // 🔹 ANIMATION STATE
    var visible by remember { mutableStateOf(false) }

    // 🔹 LOAD CHILDREN, then show the button
    LaunchedEffect(userId) {
        // Suspends until the relations load. If this call throws, the effect ends here and visible
        // stays false, so the round button keeps alpha 0.
        val relations = GatewayApi.getRelations(userId)
        // Only relations whose role is exactly "child" count. An empty list gives 0, which shows
        // the gray button and the "add a child" text.
        childrenCount = relations.count { it.role == "child" }
        visible = true
    }

    // Runs alongside sosScale with the same 600 ms tween, so the fade from 0 to 1 and the growth
    // from 0.8 to 1 finish together.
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
                    // graphicsLayer changes only drawing. The 0.8 scale keeps the layout size, so
                    // the button scales about its center without moving other items.
                    alpha = sosAlpha
                    scaleX = sosScale
                    scaleY = sosScale
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {

            // Green only when childrenCount > 0, and gray otherwise. The subtitle Text below uses
            // the same condition.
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
