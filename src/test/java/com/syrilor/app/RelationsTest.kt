package com.syrilor.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.syrilor.app.data.remote.GatewayApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelationsTest {
    @get:Rule val compose = composeOnTestThread()
    private var userId = 0

    @Before fun setUp() {
        TestApp.prepare()
        grantLocationPermission()
        val phone = TestApp.newPhone()
        userId = TestApp.register(phone, "Ваня")
        TestApp.signIn(userId, phone, "Ваня", "")
    }
    @After fun tearDown() = closeLaunched()

    /** Launches (signed in, no role yet), picks the role and waits for Relations. */
    private fun openRelations(role: String) {
        launchMain()
        compose.waitForText("Кто вы?")
        button(role).performClick()
        compose.waitForText("Связи (родные / близкие)")
    }

    /** Back on the only entry left finishes the activity: nothing (Role, Relations) lies below. */
    private fun assertBackLeavesTheApp() = compose.waitForIdle().also { assertTrue(launched!!.back()) }

    // Job 4: the chosen role is saved, Relations opens, and Back cannot reopen Role.
    @Test fun roleChoiceSavesTheRoleAndOpensRelations() {
        openRelations("Помощник")
        assertEquals("helper", runBlocking { TestApp.settings.userRoleFlow.first() })
        assertBackLeavesTheApp()
    }

    // Job 5: list, delete with confirmation, add by phone, then "Далее" opens Main for the role, with no way back.
    @Test fun relationsListDeleteAddThenMain() {
        val other = TestApp.newPhone()
        val otherId = TestApp.register(other, "Бабушка")
        runBlocking { GatewayApi.addRelative(userId, other) }
        openRelations("Родитель")
        compose.waitForText("• Бабушка ($other)")
        compose.onNodeWithText("Удалить").performClick()
        compose.onNode(hasText("Удалить") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil { compose.onAllNodes(hasText("• Бабушка ($other)")).fetchSemanticsNodes().isEmpty() }
        assertTrue("<relative_id>$otherId</relative_id>" in TestApp.sent(33).single())
        compose.onNode(hasSetTextAction()).performTextReplacement(other)
        button("Добавить").performClick()
        compose.waitForText("Пользователь найден. Добавлен в близкие")
        button("OK").performClick()
        compose.waitForText("• Бабушка ($other)")
        assertTrue("<relative>$other</relative>" in TestApp.sent(30).last())
        button("Далее").performClick()
        compose.waitForText("Детей: 0")
        assertBackLeavesTheApp()
    }

    // Under 5 digits "Добавить" stays disabled; an unknown phone and a failed gateway call each get their dialog.
    @Test fun addRules() {
        openRelations("Ребёнок")
        val phoneField = compose.onNode(hasSetTextAction())
        phoneField.performTextReplacement("12a34")
        phoneField.assert(hasText("1234"))
        button("Добавить").assertIsNotEnabled()
        phoneField.performTextReplacement("12345")
        button("Добавить").assertIsEnabled().performClick()
        compose.waitForText("Пользователю необходимо зарегистрироваться")
        button("OK").performClick()
        System.setProperty("gateway.url", "http://127.0.0.1:1/")
        button("Добавить").performClick()
        compose.waitForText("Ошибка сервера. Попробуйте позже.")
    }
}
