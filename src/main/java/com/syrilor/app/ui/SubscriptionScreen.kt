/*
 * Shows a back link and the subscription title, with no other content or state.
 */
package com.syrilor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrilor.app.domain.LocalizationManager

@Composable
fun SubscriptionScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        // The back link and title go through LocalizationManager.t, passing Russian text as the
        // second argument.
        Text(
            "← ${LocalizationManager.t("back", "Назад")}",
            modifier = Modifier.clickable { onBack() }.padding(bottom = 24.dp),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(LocalizationManager.t("subscription", "Подписка"), style = MaterialTheme.typography.headlineSmall)
    }
}
