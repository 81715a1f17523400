/*
 * When triggered, launches a coroutine that asks the gateway for an alarm id for the current user,
 * stores it in settings, then opens the role's panic screen.
 */
package com.syrilor.app

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.syrilor.app.data.datastore.SettingsDataStore
import com.syrilor.app.data.remote.GatewayApi
import com.syrilor.app.navigation.Screen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PanicAlarmAction(
    private val scope: CoroutineScope,
    private val settings: SettingsDataStore,
    private val navController: NavHostController,
    private val role: String,
    private val userIdState: State<Int>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // The value is read when the coroutine runs, not when this action is built, so a user
            // id changed in between is picked up.
            val userId = userIdState.value
            val alarm = GatewayApi.createOrGetAlarm(userId, null, null)
            // Only open the panic screen once an alarm id was obtained
            if (alarm != null) {
                settings.saveAlarmId(alarm)
                // Reuses a panic entry already on top and pops everything above the role's main
                // screen.
                navController.navigate("${Screen.Panic.route}/$role", PanicMainOptions(role))
            }
        }
    }
}
