/*
 * Shows the notifications for the given user id as a scrolling column of cards, one per item with
 * the sender's name, phone, event text and time. A single state list starts empty and is filled by
 * one gateway call, which runs again whenever userId changes. The screen only reads and shows
 * data: nothing here changes or marks a notification.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.data.remote.NotificationDto
import com.syrilor.app.domain.LocalizationManager

/** The user's notifications: who, their phone, what happened and when. */
@Composable
fun NotificationScreen(onBack: () -> Unit, userId: Int) {
    var notifications by remember { mutableStateOf<List<NotificationDto>>(emptyList()) }

    // Reloaded when the stored user id arrives or changes.
    LaunchedEffect(userId) {
        // The list stays empty until this call returns, so "Уведомлений нет" also shows while
        // loading.
        notifications = GatewayApi.getNotifications(userId)
    }

    // verticalScroll on a plain Column composes every notification at once rather than lazily.
    Column(modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
        Text(
            "← ${LocalizationManager.t("back", "Назад")}",
            modifier = Modifier.clickable { onBack() }.padding(bottom = 24.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        // The title is a fixed string and does not go through LocalizationManager like the back
        // link.
        Text("Уведомления", style = MaterialTheme.typography.headlineSmall)
        if (notifications.isEmpty()) {
            Text("Уведомлений нет", color = Color.Gray, modifier = Modifier.padding(top = 16.dp))
        }
        notifications.forEach { n ->
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Text(n.fromName, style = MaterialTheme.typography.titleMedium)
                // The phone is only coloured blue; it has no click handler.
                Text(n.fromPhone, color = Color(0xFF1E88E5))
                Text(n.typeText)
                // createdAt is shown exactly as it arrives, with no date formatting.
                Text(n.createdAt, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
