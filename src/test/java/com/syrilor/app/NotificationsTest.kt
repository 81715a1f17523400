/*
 * Checks that a parent's notification list shows who caused an entry, their phone, the event text
 * and the gateway's own timestamp. Before launch, a second registered user adds this one as a
 * relative through GatewayApi, and that call is what creates the entry. The expected timestamp is
 * taken from the recorded gateway reply, not computed by the test.
 */
package com.syrilor.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * This is an empty rule: the activity comes from launchMain, not from the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() {
        TestApp.prepare()
        grantLocationPermission()
    }

    @After fun tearDown() = closeLaunched()

    @Test fun notificationsShowWhoPhoneWhatAndWhen() {
        val phone = TestApp.newPhone()
        val me = TestApp.register(phone, "Parent")
        val granPhone = TestApp.newPhone()
        // another user adds this one as a relative, which notifies this user
        runBlocking { GatewayApi.addRelative(TestApp.register(granPhone, "Бабушка"), phone) }
        TestApp.signIn(me, phone, "Parent", "parent")
        launchMain()
        compose.tap("Уведомления")
        compose.waitForText("Бабушка")
        compose.onNodeWithText(granPhone).assertExists()
        compose.onNodeWithText("Добавил вас в близкие").assertExists()
        // A recorded request of this kind must carry the signed-in user's id.
        assertTrue(TestApp.sent(24).any { "<user_id>$me</user_id>" in it })
        val reply = TestApp.replies.last { "<from_phone>$granPhone</from_phone>" in it }
        // The created_at text is cut from the recorded reply that mentions the grandmother's
        // phone, so the screen must show it exactly as the gateway sent it.
        compose.onNodeWithText(Regex("<created_at>(.+?)</created_at>").find(reply)!!.groupValues[1]).assertExists()
        compose.onNodeWithText("← Back").performClick()
        // Back must land on a screen that has the Настройки gear, which is parent Main.
        compose.waitUntil { compose.onAllNodes(hasContentDescription("Настройки")).fetchSemanticsNodes().isNotEmpty() }
    }
}
