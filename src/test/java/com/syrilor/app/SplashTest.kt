package com.syrilor.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.syrilor.app.data.local.LocalizationStorage
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestApp.prepare()

    @Test fun startsAtLoginWithTheStoredLanguage() {
        LocalizationStorage.saveLanguage(TestApp.context, "kz")
        TestApp.launch()
        compose.onNodeWithText("sos-kids").assertExists()
        compose.waitForText("Кіру")
    }
}
