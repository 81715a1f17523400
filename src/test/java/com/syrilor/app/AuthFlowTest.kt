package com.syrilor.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.syrilor.app.data.local.LocalizationStorage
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the whole login form on screen
class AuthFlowTest {
    @get:Rule val compose = composeOnTestThread()

    @Before fun setUp() = TestApp.prepare()
    @After fun tearDown() = closeLaunched()

    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /** Launches, logs in through the form and returns the login reply's user id and code. */
    private fun login(phone: String, name: String): Pair<Int, String> {
        LocalizationStorage.saveLanguage(TestApp.context, "ru")
        launchMain()
        compose.waitForText("Вход")
        field(0).performTextInput(phone)
        field(1).performTextInput(name)
        compose.onNode(isToggleable()).performClick()
        button("Вход").performClick()
        compose.waitForText("Способ подтверждения:")
        val reply = TestApp.replies.single { "<is_new_user>" in it }
        fun tag(t: String) = Regex("<$t>(.*?)</$t>").find(reply)!!.groupValues[1]
        return tag("user_id").toInt() to tag("code")
    }

    // Job 2: digits-only phone, the policy checkbox gates the button, the radio switches the language, login opens OTP.
    @Test fun loginOpensTheCodeCheck() {
        launchMain()
        compose.waitForText("Log in")
        compose.onNodeWithText("Русский").performClick()
        compose.waitForText("Вход")
        compose.waitForText("Имя")
        val phone = TestApp.newPhone()
        field(0).performTextInput("+$phone -")
        field(0).assert(hasText(phone))
        field(1).performTextInput("Анна")
        button("Вход").assertIsNotEnabled()
        compose.onNode(isToggleable()).performClick()
        button("Вход").assertIsEnabled().performClick()
        compose.waitForText("Способ подтверждения:")
        val sent = TestApp.sent(1).single()
        assertTrue(sent, "<phone>$phone</phone>" in sent && "<name>Анна</name>" in sent)
    }

    // Job 3: the code from login saves the user and opens Role; a name with '/' reaches OTP intact.
    @Test fun codeFromLoginSavesTheUserAndOpensRole() {
        val phone = TestApp.newPhone()
        val (id, code) = login(phone, "Аня/Мама")
        button("📱 Telegram").performClick()
        field(0).performTextInput(code)
        button("Подтвердить").performClick()
        compose.waitForText("Кто вы?")
        compose.waitUntil { runBlocking { TestApp.settings.userIdFlow.first() } == id }
        runBlocking {
            assertEquals(phone, TestApp.settings.userPhoneFlow.first())
            assertEquals("Аня/Мама", TestApp.settings.userNameFlow.first())
        }
    }

    // An empty name still reaches OTP; SMS sends type 2 and counts down 120 s; a code other than login's, fixed ones too, is refused; Back returns to Auth.
    @Test fun codeCheckRules() {
        val (id, code) = login(TestApp.newPhone(), "")
        button("📨 SMS").performClick()
        button("📨 Отправить SMS").performClick()
        compose.waitForText("Повторно через 120 сек")
        button("Повторно через 120 сек").assertIsNotEnabled()
        compose.waitUntil { TestApp.sent(2).isNotEmpty() }
        assertTrue("<user_id>$id</user_id>" in TestApp.sent(2).single())
        field(0).performTextInput(if (code == "3333") "5555" else "3333")
        button("Подтвердить").performClick()
        compose.waitForText("Неверный код")
        button("ОК").performClick()
        compose.onNodeWithText("← Назад").performClick()
        compose.waitForText("Вход")
        compose.waitUntil { compose.onAllNodes(hasText("Введите код из SMS")).fetchSemanticsNodes().isEmpty() }
    }
}
