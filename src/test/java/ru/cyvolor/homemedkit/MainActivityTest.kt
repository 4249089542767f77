package ru.cyvolor.homemedkit

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cyvolor.homemedkit.models.viewModels.MainViewModel
import ru.cyvolor.homemedkit.ui.navigation.Screen
import ru.cyvolor.homemedkit.utils.di.preferences

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun bottomBarSwitchesScreensAndHidesOnNestedOnes() {
        val tab = { title: String -> rule.onNode(hasText(title) and isSelectable()) }
        rule.onNodeWithText("Search in the list").assertExists()
        tab("Medicines").assertIsSelected()
        tab("Intakes").performClick().assertIsSelected()
        tab("Medicines").assertIsNotSelected().performClick()
        rule.onNodeWithContentDescription("scan").performClick()
        tab("Intakes").assertDoesNotExist()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        tab("Intakes").assertExists()
        tab("Medicines").assertIsSelected()
    }

    @Test
    fun deepLinksMapToTheirRoutes() {
        val model = MainViewModel(ApplicationProvider.getApplicationContext())
        assertEquals(Screen.Medicines, model.getDeepLink(null))
        assertEquals(Screen.Medicines, model.getDeepLink(Uri.parse("https://example.org/auth?code=1")))
        assertEquals(Screen.Medicines, model.getDeepLink(Uri.parse("homemedkit://intake?first=x")))
        assertEquals(Screen.Auth("abc"), model.getDeepLink(Uri.parse("homemedkit://auth?code=abc")))
        assertEquals(Screen.IntakeFullScreen(1, 2, 1.5), model.getDeepLink(Uri.parse("homemedkit://intake?first=1&second=2&amount=1.5")))
    }
}

@RunWith(RobolectricTestRunner::class)
class DeepLinkStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun openingALinkShowsItsRouteFirst() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setData(Uri.parse("homemedkit://auth?code=abc"))
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.onNodeWithText("Not signed in").assertExists()
            rule.onNodeWithText("Intakes").assertDoesNotExist()
        }
    }

    @Test
    fun signInRedirectKeepsTheTokenUntilSignOut() {
        startAccount().use {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .setData(Uri.parse("homemedkit://auth?code=alice"))
            ActivityScenario.launch<MainActivity>(intent).use {
                rule.waitForText("Signed in")
                assertEquals("token-alice", preferences.token)
                rule.onNodeWithText("Sign out").performClick()
                rule.onNodeWithText("Not signed in").assertExists()
                assertEquals(null, preferences.token)
            }
        }
    }
}
