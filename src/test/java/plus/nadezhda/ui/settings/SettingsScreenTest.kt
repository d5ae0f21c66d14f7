/*
 * Robolectric tests that open the settings sheet with the rule's icon button, act on it through
 * Compose semantics, and then check the model's state, the WebView, the started intents and the
 * Tor and WireGuard state. Each test acts on the sheet first and only then asserts, and most taps
 * call settle so the asserts see the updated state. RecordingWebView.loaded and TorController keep
 * state outside the test instance. release clears both after every test so that nothing carries
 * into the next one. The Tor tests add the proxy-override shadows through their own @RoboConfig,
 * so other tests run with the plain Robolectric WebView.
 */
package plus.nadezhda.ui.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.wireguard.config.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowVpnService
import plus.nadezhda.RecordingWebView
import plus.nadezhda.appRule
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.iconButton
import plus.nadezhda.model
import plus.nadezhda.net.TorController
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.settle
import plus.nadezhda.shows
import plus.nadezhda.stubs.OrbotStandIn
import plus.nadezhda.stubs.ShadowProxyController
import plus.nadezhda.stubs.ShadowWebViewFeature
import plus.nadezhda.submit
import plus.nadezhda.webView

@RunWith(RobolectricTestRunner::class)
@RoboConfig(shadows = [RecordingWebView::class])
class SettingsScreenTest {

    @get:Rule
    val rule = appRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Taps the icon button at index 1. The first test shows that this tap opens the settings
     * sheet.
     */
    private fun openSettings() = rule.iconButton(1).performClick()

    private fun tap(text: String) {
        // Matches by substring because some labels sit inside longer text. It scrolls before
        // clicking because the sheet's rows can lie below its visible area.
        rule.onNodeWithText(text, substring = true).performScrollTo().performClick()
        // Settling after the click lets the state change reach the model and the UI before the
        // caller asserts on it.
        rule.settle()
    }

    @After
    fun release() {
        // Decoys still waiting would hold DecoyDispatcher's slots for the next test.
        shadowOf(Looper.getMainLooper()).idle()
        // WebViews without a parent are not attached to the screen. Finishing their page by hand
        // completes loads that would otherwise stay open.
        for (web in RecordingWebView.loaded.filter { it.parent == null }) shadowOf(web).webViewClient.onPageFinished(web, "")
        RecordingWebView.loaded.clear()
        // TorController and its state flow are shared by all tests. Stopping and releasing it
        // returns the next test to TorState.Off.
        TorController.stop(app)
        TorController.release(app)
    }

    @Test
    fun `settings open from the gear and close with Done`() {
        openSettings()
        rule.onNodeWithText("Настройки").assertExists()
        rule.onNodeWithText("Готово").performClick()
        rule.onNodeWithText("Настройки").assertDoesNotExist()
        // The back key closes the sheet too, and leaves the tab under it alone.
        openSettings()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Настройки").assertDoesNotExist()
        assertFalse(rule.model.ui.value.isOverviewOpen)
    }

    @Test
    fun `choosing a privacy level re-keys the session and sets the decoy count`() {
        openSettings()
        for (level in PrivacyLevel.values()) rule.onNodeWithText(levelSubtitle(level)).assertExists()
        val first = rule.model.session.sessionId
        // Tapping the level already in force must keep the same sessionId, so only a real change
        // re-keys the session.
        tap("Приватность") // the current level
        assertEquals(first, rule.model.session.sessionId)
        tap("Паранойя")
        assertEquals(PrivacyLevel.PARANOID, rule.model.ui.value.privacyLevel)
        assertEquals(PrivacyLevel.PARANOID, rule.model.session.level)
        assertNotEquals(first, rule.model.session.sessionId)
        rule.onNodeWithText("Готово").performClick()
        rule.submit("news")
        val decoys = rule.model.ui.value.lastSchedule.filter { !it.isReal }
        // PARANOID gives 8 decoys per search, and every one of them must rotate its exit.
        assertEquals(8, decoys.size)
        assertTrue(decoys.all { it.rotateExit })
    }

    @Test
    fun `choosing a search engine sends the next search and its decoys there`() {
        openSettings()
        for (engine in SearchEngine.values()) rule.onNodeWithText(engine.displayName).assertExists()
        val first = rule.model.session.sessionId
        tap("Google")
        assertNotEquals(first, rule.model.session.sessionId)
        rule.onNodeWithText("Готово").performClick()
        rule.submit("cats")
        // The search term goes into Google's q parameter, so "cats" becomes …/search?q=cats.
        assertEquals("https://www.google.com/search?q=cats", shadowOf(rule.webView).lastLoadedUrl)
        assertTrue(rule.model.ui.value.lastSchedule.all { it.engine == "GOOGLE" })
    }

    @Test
    fun `the desktop switch swaps the page's user agent`() {
        openSettings()
        tap("Desktop User-Agent")
        assertTrue(rule.model.ui.value.desktopUa)
        assertTrue(rule.webView.settings.userAgentString.contains("Macintosh"))
        tap("Desktop User-Agent")
        // Switching the option back must restore the session's own user agent, not just drop the
        // desktop one.
        assertEquals(rule.model.session.userAgent, rule.webView.settings.userAgentString)
    }

    @Test
    fun `session info and the About text are shown`() {
        openSettings()
        val session = rule.model.session
        rule.onNodeWithText("Kotlin fallback").performScrollTo()
        assertTrue(session.fingerprintSummary.startsWith("Kotlin fallback · "))
        rule.onNodeWithText(session.fingerprintSummary).assertExists()
        // The session id is shown as its first 8 characters followed by an ellipsis.
        rule.onNodeWithText(session.sessionId.take(8) + "…").assertExists()
        rule.onNodeWithText("Заблокировано трекеров").assertExists()
        val about = rule.onNodeWithText("Надежда v3 (Android)", substring = true).performScrollTo()
            .fetchSemanticsNode().config[SemanticsProperties.Text].single()
        // Finds the one span whose range covers exactly the given text and returns its style. It
        // throws if zero or several spans match.
        fun styleOf(part: String) = about.spanStyles.single { about.text.substring(it.start, it.end) == part }.item
        assertEquals(FontWeight.Bold, styleOf("Надежда v3 (Android)").fontWeight)
        // The About text must come out styled, with no literal markdown markers left in it.
        assertFalse(about.text.contains("**"))
        val note = rule.onNodeWithText("Честное ограничение", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        // The note's first span must be italic and its second monospace, so the order of spans
        // matters.
        assertEquals(FontStyle.Italic, note.spanStyles.first().item.fontStyle)
        assertEquals(FontFamily.Monospace, note.spanStyles[1].item.fontFamily)
        assertEquals(4, rule.onAllNodesWithText("•").fetchSemanticsNodes().size)
    }

    @Test
    fun `every page gets the session's masking script at load start`() {
        rule.submit("example.com")
        val page = rule.webView
        // The page-start callback is fired by hand because Robolectric loads no real page. The
        // last script evaluated must be the session's injected JavaScript.
        rule.runOnUiThread { shadowOf(page).webViewClient.onPageStarted(page, "https://example.com/", null) }
        assertEquals(rule.model.session.injectedJs, shadowOf(page).lastEvaluatedJavascript)
        assertTrue(rule.model.session.injectedJs.contains(rule.model.session.userAgent))
    }

    @Test
    fun `without Orbot the Tor section offers its store page, F-Droid when the store fails`() {
        openSettings()
        tap("Установить Orbot")
        // With no resolver registered, the first tap starts the Play Store page for Orbot's
        // package.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=org.torproject.android"),
            shadowOf(app).nextStartedActivity.data)
        val fdroid = Uri.parse("https://f-droid.org/packages/org.torproject.android/")
        // Registers an activity only for the F-Droid URI. With checkActivities(true), starting an
        // intent nobody resolves throws, so the Play intent now fails and the screen must fall
        // back to F-Droid.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, fdroid),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.fdroid.fdroid"; name = "F" } })
        shadowOf(app).checkActivities(true)
        tap("Установить Orbot")
        assertEquals(fdroid, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    @RoboConfig(shadows = [ShadowWebViewFeature::class, ShadowProxyController::class])
    fun `with Orbot Tor starts, comes on with Orbot's status and stops`() {
        OrbotStandIn.install(app)
        openSettings()
        assertEquals(2, rule.onAllNodesWithText("Выключен").fetchSemanticsNodes().size) // Tor and WireGuard
        tap("Включить Tor")
        assertEquals(TorState.On, TorController.state.value)
        rule.onNodeWithText("Подключён").assertExists()
        // The proxy rule stored by ShadowProxyController is the local address TorController set
        // when Tor came on.
        assertEquals("127.0.0.1:8118", ShadowProxyController.current!!.proxyRules.single().url)
        tap("Отключить Tor")
        assertEquals(TorState.Off, TorController.state.value)
        // Turning Tor off clears the override, which the shadow records as null.
        assertNull(ShadowProxyController.current)
        assertEquals(2, rule.onAllNodesWithText("Выключен").fetchSemanticsNodes().size)
    }

    @Test
    fun `Orbot's ON is an error, not connected, on a WebView without the proxy override`() {
        // This test runs without the proxy shadows, so the WebView reports no proxy override.
        // Orbot's ON status must then end in TorState.Error.
        OrbotStandIn.install(app)
        openSettings()
        tap("Включить Tor")
        assertTrue(TorController.state.value is TorState.Error)
        rule.onNodeWithText("Подключён").assertDoesNotExist()
        assertTrue(rule.shows("Ошибка: "))
    }

    @Test
    fun `WireGuard connects a valid config, reports a malformed one and disconnects`() {
        // A 44-character base64 string, the length of an encoded 32-byte key. The test uses it as
        // both the private and the public key.
        val key = "A".repeat(43) + "="
        val config = "[Interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n\n" +
            "[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.example.com:51820\n"
        openSettings()
        // The WireGuard config field is the second node that accepts text input.
        val field = rule.onAllNodes(hasSetTextAction())[1].performScrollTo()
        // Connect stays disabled while the field is empty.
        rule.onNodeWithText("Подключить").assertIsNotEnabled()
        field.performTextReplacement(config)
        rule.onNodeWithText("Подключить").assertIsEnabled()
        tap("Подключить")
        // The system's VPN consent comes first; granting it starts the tunnel.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult
        // Returning RESULT_OK to the consent request is what lets the app bring the tunnel up.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(consent.intent, Activity.RESULT_OK, null) }
        // Tunnel state changes arrive asynchronously, so the test polls for up to 5 seconds.
        rule.waitUntil(5_000) { rule.model.wireGuardState.value is WireGuardState.On }
        rule.onNodeWithText("Подключён · vpn.example.com:51820").assertExists()
        tap("Отключить")
        rule.waitUntil(5_000) { rule.model.wireGuardState.value == WireGuardState.Off }

        val broken = config.replace("PrivateKey = $key", "PrivateKey = not-a-key")
        // The expected message comes from the same parser, so the assertion does not depend on the
        // library's wording. A null message is expected to show as "unknown error".
        val message = runCatching { Config.parse(broken.byteInputStream()) }.exceptionOrNull()!!.message
        field.performTextReplacement(broken)
        // With prepare returning null, no consent activity starts and the tap goes straight to
        // parsing the config.
        ShadowVpnService.setPrepareResult(null) // consent given before
        tap("Подключить")
        rule.waitUntil(5_000) { rule.model.wireGuardState.value is WireGuardState.Error }
        assertEquals(WireGuardState.Error(message ?: "unknown error"), rule.model.wireGuardState.value)
        assertTrue(rule.shows("Ошибка: "))
    }
}
