package com.syrilor.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README start: `mvn -B -ntp test -Dtest=AppStart`. Starts the gateway stand-in, points the
 * app at it, initialises Firebase, launches MainActivity and prints what the screen after the
 * splash shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    private fun screen(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test fun start() {
        TestApp.prepare()
        println("Gateway stand-in: ${TestApp.gatewayUrl}")
        TestApp.launch()
        println("Splash: ${screen()}")
        compose.waitUntil(10_000) { "sos-kids" !in screen() }
        println("Screen: ${screen()}")
    }
}
