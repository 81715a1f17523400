/*
 * Tests the profile screen reached from parent Main through the settings gear. It covers showing
 * the phone and name, saving a new name, not storing a name the gateway refused, and logging out.
 * setUp registers and signs in a parent before any launch. The checks poll with until instead of
 * asserting right after a click.
 */
package com.syrilor.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = composeOnTestThread()
    private val phone = TestApp.newPhone()
    private var userId = 0

    @Before fun setUp() {
        TestApp.prepare()
        grantLocationPermission()
        userId = TestApp.register(phone, "Aigerim")
        TestApp.signIn(userId, phone, "Aigerim", "parent")
    }

    @After fun tearDown() = closeLaunched()

    /**
     * Returns true when any node has exactly this text. It reports absence as false instead of
     * throwing, which makes it usable as an until condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Parent Main, gear, Profile. */
    private fun openProfile(): ActivityScenario<MainActivity> {
        val s = launchMain()
        until { compose.onAllNodes(hasContentDescription("Настройки")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Настройки").performClick()
        until { shown("Profile") }
        compose.onNodeWithText("Profile").performClick()
        until { shown("Aigerim") }
        return s
    }

    /**
     * Blocks the test thread for the first value of the stored name.
     */
    private fun storedName() = runBlocking { TestApp.settings.userNameFlow.first() }

    @Test fun profileShowsTheUserAndSavesANewName() {
        openProfile()
        compose.onNodeWithText("Phone: $phone").assertExists()
        compose.onNodeWithText("Aigerim").performTextReplacement("Aigerim N")
        compose.onNodeWithText("Сохранить").performClick()
        until { storedName() == "Aigerim N" }
        // The single recorded request of this kind must carry both the user id and the new name.
        assertTrue("<user_id>$userId</user_id>" in TestApp.sent(3).single() && "<name>Aigerim N</name>" in TestApp.sent(3).single())
        compose.onNodeWithText("← Back").performClick()
        until { shown("Голосовая команда (выкл)") }
    }

    @Test fun aNameTheGatewayDidNotTakeIsNotStored() {
        openProfile()
        // Points the gateway at a local port nothing answers on, so the save request fails.
        System.setProperty("gateway.url", "http://127.0.0.1:1/")
        compose.onNodeWithText("Aigerim").performTextReplacement("Other")
        compose.onNodeWithText("Сохранить").performClick()
        // the refused request fails at once; give a wrongly stored name a second to show up
        assertFalse(runCatching { until(1_000) { storedName() != "Aigerim" } }.isSuccess)
    }

    @Test fun logoutClearsTheSessionAndLeavesNoWayBackToMain() {
        val s = openProfile()
        compose.onNodeWithText("Выйти").performClick()
        until { shown("Log in") }
        // Logout must reset the stored user id to 0.
        assertEquals(0, runBlocking { TestApp.settings.userIdFlow.first() })
        compose.waitForIdle() // let the move to Auth finish before back may close the activity
        val finished = s.back()
        // If back did not finish the activity, pending effects are run so the Log in check below
        // sees the settled screen.
        if (!finished) { effects.scheduler.runCurrent(); compose.waitForIdle() }
        // Either outcome shows that Main cannot be reached: the activity closed, or back stayed on
        // Log in.
        assertTrue(finished || shown("Log in"))
    }
}
