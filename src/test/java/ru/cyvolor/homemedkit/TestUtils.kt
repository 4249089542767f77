package ru.cyvolor.homemedkit

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.nio.file.Paths
import ru.cyvolor.homemedkit.utils.Preferences
import ru.cyvolor.homemedkit.utils.di.preferences

/** Waits up to 5 s, letting the main looper run the view models' coroutines between checks. */
fun ComposeTestRule.until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Condition still not satisfied after 5 s" }
        Thread.sleep(20)
    }
}

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) = until { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text, substring = true))

/** Starts the registry stand-in from stubs/ on a free loopback port and points the app's setting at it. */
fun startRegistry() = RegistryStub.start(Paths.get("stubs/registry"), 0).also {
    preferences.set(Preferences.KEY_REGISTRY_URL, "http://127.0.0.1:${it.address.port}")
}

fun <T> com.sun.net.httpserver.HttpServer.use(block: (com.sun.net.httpserver.HttpServer) -> T) = try { block(this) } finally { stop(0) }

/** Starts the sign-in and storage stand-in from stubs/ and points the app's setting at it. */
fun startAccount() = AccountStub.start(0).also {
    AccountStub.storage.clear()
    preferences.set(Preferences.KEY_ACCOUNT_URL, "http://127.0.0.1:${it.address.port}")
}

/** Robolectric makes a new application for each test; WorkManager's singleton would keep the first one's context. */
class TestApp : App() {
    override fun onCreate() {
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        super.onCreate()
    }
}
