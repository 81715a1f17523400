package com.syrilor.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.navigation.Screen

/**
 * App navigation graph. It starts at the splash screen, which picks the first real destination.
 * Main, Relations and Panic carry the role as a path segment.
 */
@Composable
fun SyriLorNav(settings: SettingsDataStore, pendingPush: PushEvent?, fromVoice: Boolean) {
    val nav = rememberNavController()
    // Coroutines launched in this scope are cancelled when this composable leaves composition.
    val scope = rememberCoroutineScope()
    // Until the DataStore emits, userId is 0, so Main, Panic and Notifications see 0 on first
    // composition.
    val userId  by settings.userIdFlow.collectAsState(initial = 0)
    val alarmId by settings.alarmIdFlow.collectAsState(initial = 0)

    // Hand a push that opened the app over to the shared push event stream
    LaunchedEffect(pendingPush) { pendingPush?.let { PushEvents.flow.emit(it) } }

    NavHost(nav, startDestination = Screen.Splash.route) {
        composable(Screen.Splash.route) {
            // Every exit from the splash screen removes it from the back stack
            SplashScreen(
                onNavigateToAuth = {
                    nav.navigate(Screen.Auth.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToRole = {
                    nav.navigate(Screen.Role.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                },
                onNavigateToMain = { role: String ->
                    nav.navigate("${Screen.Main.route}/$role") {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                }
            )
        }
        composable(Screen.Auth.route)           { AuthScreen(nav) }
        // A navigate call must supply all five path segments, in this order, to match this route.
        composable("otp/{userId}/{code}/{isNewUser}/{phone}/{name}") { OtpScreen(nav) }
        composable(Screen.Role.route)           { RoleScreen(nav) }
        composable("${Screen.Relations.route}/{role}") { RelationsScreen(nav) }
        composable("${Screen.Main.route}/{role}") { MainScreen(settings, fromVoice, userId, nav, scope) }
        composable("${Screen.Panic.route}/{role}") { PanicScreen(settings, userId, nav) }
        composable(Screen.Settings.route)       { SettingsScreen(nav) }
        composable(Screen.Notifications.route)  { NotificationsScreen(nav, userId) }
        composable(Screen.Subscription.route)   { SubscriptionScreen(nav) }
        composable(Screen.Profile.route)        { ProfileScreen(nav) }
    }
}
