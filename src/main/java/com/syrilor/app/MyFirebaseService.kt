package com.syrilor.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseService : FirebaseMessagingService() {

    // 1. Registro inicial
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Runs off the main thread; a failed send is dropped and not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            // Los errores de envío se ignoran
            try { GatewayApi.sendTokenUpdate(token) } catch (e: Exception) {}
        }
    }

    // 2. Evento Push Recibido
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Data-only messages carry no notification part: the title is empty and the body comes
        // from the data key "body".
        val title = message.notification?.title ?: ""
        val body = message.notification?.body ?: message.data["body"] ?: ""

        // Avisar a la Interfaz (App abierta)
        // Addressed to this app alone, so no other app receives the alert's text.
        val intent = Intent("SYRILOR_PUSH_EVENT").setPackage(packageName)
        intent.putExtra("title", title)
        intent.putExtra("body", body)
        intent.putExtra("type", message.data["type"])
        intent.putExtra("alarm_id", message.data["alarm_id"])
        sendBroadcast(intent)

        // Mostrar Notificación Nativa (App cerrada o barra)
        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        val channelId = "syrilor_channel"
        val channelName = "SyriLor Alerts"
        // Importancia alta para que salga como globo
        val importance = NotificationManager.IMPORTANCE_HIGH

        // Creating a channel whose id already exists does not change its importance, so editing
        // this value later won't affect existing installs.
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(notificationChannel)

        // Intent al tocar la notificación
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start from a service; CLEAR_TOP closes activities above an
            // existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Pasar datos extra para que la App pueda reaccionar si quiere
            putExtra("push_title", title)
            putExtra("push_body", body)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras always
        // hold the latest message.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert) // Icono por defecto
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Fixed id 1: each push replaces the previous notification instead of stacking.
        NotificationManagerCompat.from(this).notify(1, notification)
    }
}
