/*
 * Drives the whole browser through its Compose UI and the WebView clients it installs, with
 * Robolectric shadows for WebView, the package manager, the download manager and activity starts.
 * Each test types into the address field through the harness, calls the captured WebViewClient,
 * WebChromeClient or download listener callbacks directly, and then checks the model's active tab
 * and what the screen shows. RecordingWebView and TrackerBlocker keep their state across tests, so
 * both are reset before each one.
 */
package plus.nadezhda.ui.browser

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plus.nadezhda.RecordingWebView
import plus.nadezhda.appRule
import plus.nadezhda.addressField
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.iconButton
import plus.nadezhda.model
import plus.nadezhda.request
import plus.nadezhda.settle
import plus.nadezhda.shows
import plus.nadezhda.submit
import plus.nadezhda.tracker.TrackerBlocker
import plus.nadezhda.webView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BrowserScreenTest {

    /**
     * appRule first clears the ViewModel factory's cached Application, so each test's model
     * belongs to this test's Application.
     */
    @get:Rule
    val rule = appRule()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read sees the latest UI state rather than a snapshot.
     */
    private val tab get() = rule.model.ui.value.activeTab

    @Before
    fun reset() {
        RecordingWebView.loaded.clear()
        TrackerBlocker.resetCounter()
    }

    /**
     * Callbacks that change state run on the UI thread, then Compose and the main looper are
     * settled so assertions see the result.
     */
    private fun onUi(block: () -> Unit) {
        rule.runOnUiThread(block)
        rule.settle()
    }

    @Test
    fun `typed addresses load in the tab with the session's Accept-Language`() {
        rule.submit("example.com")
        val web = shadowOf(rule.webView)
        assertEquals("https://example.com", web.lastLoadedUrl)
        // The load carries the session's Accept-Language as an extra header.
        assertEquals(rule.model.session.acceptLanguage, web.lastAdditionalHttpHeaders["Accept-Language"])
        rule.submit("http://localhost:8080/x")
        assertEquals("http://localhost:8080/x", web.lastLoadedUrl)
        RecordingWebView.loaded.clear()
        // Empty input resolves to about:blank, which triggers no loadUrl, and the tab is not
        // marked as loading.
        rule.submit("")
        assertTrue(RecordingWebView.loaded.isEmpty())
        assertFalse(tab.loading)
    }

    @Test
    fun `free text searches the engine and sends the level's decoys in the background`() {
        rule.submit("privacy tools")
        val page = rule.webView
        assertEquals("https://duckduckgo.com/?q=privacy%20tools", shadowOf(page).lastLoadedUrl)
        // Four decoys is the count the fallback schedules for PRIVATE.
        val decoys = rule.model.ui.value.lastSchedule.filter { !it.isReal }
        assertEquals(4, decoys.size)
        for (decoy in decoys) {
            // Decoy delays run on the Compose test clock; advancing past each delay sends that
            // decoy in a separate WebView that carries the session's user agent.
            rule.mainClock.advanceTimeBy(decoy.delayMs + 100)
            rule.settle()
            val sent = RecordingWebView.loaded.last()
            assertTrue(sent !== page)
            assertTrue(shadowOf(sent).lastLoadedUrl.startsWith("https://duckduckgo.com/?q="))
            assertEquals(rule.model.session.userAgent, sent.settings.userAgentString)
            // Finishing each decoy frees its slot before the next one is due.
            shadowOf(sent).webViewClient.onPageFinished(sent, shadowOf(sent).lastLoadedUrl)
        }
        // One load for the page plus one for each decoy.
        assertEquals(decoys.size + 1, RecordingWebView.loaded.size)

        onUi { rule.model.setPrivacyLevel(PrivacyLevel.SPEED) }
        rule.submit("weather")
        // At SPEED the schedule holds only the real query.
        assertEquals(1, rule.model.ui.value.lastSchedule.size)
    }

    @Test
    fun `page events show progress and land the title, url and history flags`() {
        rule.submit("example.com")
        val page = rule.webView
        onUi { shadowOf(page).webChromeClient.onProgressChanged(page, 45) }
        // Progress 45 shows as a 0.45 bar, which is gone once the finished page stops loading.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.45f, 0f..1f))).assertExists()
        shadowOf(page).pushEntryToHistory("https://example.com/")
        shadowOf(page).pushEntryToHistory("https://example.com/next")
        onUi {
            // With two history entries, onPageFinished sets canGoBack and the address to the
            // finished URL, and onReceivedTitle sets the tab title.
            shadowOf(page).webViewClient.onPageFinished(page, "https://example.com/next")
            shadowOf(page).webChromeClient.onReceivedTitle(page, "Example")
        }
        assertEquals("Example", tab.title)
        assertFalse(tab.loading)
        assertTrue(tab.canGoBack)
        rule.addressField().assertTextEquals("https://example.com/next")
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.45f, 0f..1f))).assertDoesNotExist()
    }

    @Test
    fun `tracker requests get an empty answer and raise the badge's count`() {
        rule.submit("example.com")
        val page = rule.webView
        val client = shadowOf(page).webViewClient
        // A blocked request gets a response whose body is already at its end, so read returns -1;
        // an allowed request gets null, so WebView loads it itself.
        val blocked = client.shouldInterceptRequest(page, request("https://stats.g.doubleclick.net/x", false))
        assertEquals(-1, blocked!!.data.read())
        assertNotNull(client.shouldInterceptRequest(page, request("https://a.b.hotjar.com/", false)))
        assertNull(client.shouldInterceptRequest(page, request("https://example.org/app.js", false)))
        assertEquals(2, TrackerBlocker.blockedCount)
        // A progress event comes before the badge check, which must then show 2 for the two
        // blocked hosts.
        onUi { shadowOf(page).webChromeClient.onProgressChanged(page, 60) }
        rule.onNodeWithContentDescription("Заблокировано трекеров").assertExists()
        rule.onNodeWithText("2").assertExists()
    }

    @Test
    fun `tabs open, select and close from the overview, from popups and with the back key`() {
        rule.submit("a.example")
        // Icon 0 opens the tab overview, where the last "Новая вкладка" entry adds a tab.
        rule.iconButton(0).performClick()
        rule.onNodeWithText("Вкладки").assertExists()
        rule.onAllNodesWithText("Новая вкладка").onLast().performClick()
        rule.submit("b.example")
        val pageB = rule.webView
        rule.iconButton(0).performClick()
        rule.onAllNodesWithText("Новая вкладка").onLast().performClick()
        assertEquals(3, rule.model.ui.value.tabs.size)
        rule.iconButton(0).performClick()
        RecordingWebView.loaded.clear()
        // Selecting tab b in the overview must show its existing WebView and load nothing again.
        rule.onNodeWithText("https://b.example").performClick()
        rule.waitForIdle()
        assertEquals("https://b.example", tab.url)
        assertTrue(rule.webView === pageB) // its page is the one shown,
        assertTrue(RecordingWebView.loaded.isEmpty()) // kept as it was, not loaded again
        // Closing the tab before the active one keeps the active tab selected.
        rule.iconButton(0).performClick()
        // The first child under tab a's overview entry closes that tab.
        rule.onNodeWithText("https://a.example").onChildren()[0].performClick()
        rule.settle()
        assertEquals(2, rule.model.ui.value.tabs.size)
        assertEquals("https://b.example", tab.url)
        rule.onNodeWithText("Готово").performClick()

        // A target=_blank link opens its URL in a new tab.
        val page = rule.webView
        // The app gets a WebViewTransport inside the message; onCreateWindow returns true and puts
        // a popup WebView into the transport.
        val transport = page.WebViewTransport()
        onUi {
            assertTrue(shadowOf(page).webChromeClient.onCreateWindow(page, false, true,
                Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        }
        val popup = transport.webView
        // The popup's first navigation opens a new tab, the third, which becomes active with that
        // URL.
        onUi { shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://popup.example/")) }
        assertEquals(3, rule.model.ui.value.tabs.size)
        assertEquals("https://popup.example/", tab.url)

        // The back key closes tabs, then opens the overview on the last one.
        repeat(2) { onUi { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        assertEquals(1, rule.model.ui.value.tabs.size)
        rule.addressField().assertTextEquals("https://b.example") // the remaining tab's URL
        assertFalse(rule.model.ui.value.isOverviewOpen)
        // On the last tab, back opens the overview instead of leaving; the next press only closes
        // it again.
        onUi { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.model.ui.value.isOverviewOpen)
        // With the overview open, the back key closes it and nothing else.
        onUi { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertFalse(rule.model.ui.value.isOverviewOpen)
        assertEquals(1, rule.model.ui.value.tabs.size)
    }

    @Test
    fun `bottom bar moves through history, reloads and shares the page`() {
        // Only enabled bottom-bar icons count, so indices shift with history; on a blank tab index
        // 3 is share, which starts no activity.
        rule.iconButton(3).performClick() // share on a blank tab
        assertNull(shadowOf(app).nextStartedActivity)
        rule.submit("example.com")
        val page = rule.webView
        shadowOf(page).pushEntryToHistory("https://example.com/")
        shadowOf(page).pushEntryToHistory("https://example.com/next")
        onUi { shadowOf(page).webViewClient.onPageFinished(page, "https://example.com/next") }
        // With only back history, index 2 is back; after going back, forward is the only history
        // move and takes index 2, so refresh and share sit at 3 and 4.
        rule.iconButton(2).performClick() // back
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertTrue(tab.canGoForward)
        rule.iconButton(2).performClick() // forward, the only history move left
        assertEquals(1, shadowOf(page).goForwardInvocations)
        rule.iconButton(3).performClick() // refresh
        assertEquals(1, shadowOf(page).reloadInvocations)
        rule.iconButton(4).performClick() // share
        // Share puts an ACTION_SEND intent with the tab URL inside a chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(tab.url, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun `load and TLS errors show the error page and the snackbar`() {
        rule.submit("example.com")
        val page = rule.webView
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME <x>"
        }
        // A main-frame load error replaces the page with an error page whose description is
        // HTML-escaped, and shows the raw text in a snackbar and in the tab's error.
        onUi { shadowOf(page).webViewClient.onReceivedError(page, request("https://example.com"), error) }
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("net::ERR_NAME &lt;x&gt;"))
        assertTrue(rule.shows("net::ERR_NAME <x>"))
        assertEquals("net::ERR_NAME <x>", tab.error)

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        @Suppress("DEPRECATION")
        val certificate = SslCertificate("example.com", "Unknown CA", "20250101000000Z", "20300101000000Z")
        onUi {
            // The untrusted certificate's error must be cancelled; the snackbar shows SslError's
            // primary error code, 3 for SSL_UNTRUSTED.
            shadowOf(page).webViewClient.onReceivedSslError(page, handler,
                SslError(SslError.SSL_UNTRUSTED, certificate, "https://example.com"))
        }
        assertTrue(cancelled)
        // It shows once the first snackbar's time runs out.
        rule.waitUntil(10_000) { rule.shows("TLS-ошибка · 3") }

        // A dead renderer's view is replaced by a fresh one that loads the tab's page again.
        onUi { shadowOf(page).webViewClient.onRenderProcessGone(page, null) }
        // The dead view is destroyed, and its replacement reloads the tab's URL.
        assertTrue(shadowOf(page).wasDestroyCalled())
        assertTrue(rule.webView !== page)
        assertEquals("https://example.com", shadowOf(rule.webView).lastLoadedUrl)
    }

    @Test
    fun `other schemes go to apps, intent links only to browsable activities`() {
        rule.submit("example.com")
        val page = rule.webView
        val client = shadowOf(page).webViewClient
        // https links stay in the WebView, so the callback returns false.
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://example.com/a")))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@b.example")).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "Mail" } },
        )
        // checkActivities(true) makes a start fail when no activity resolves; mailto has a
        // browsable handler, so it is started and the callback returns true.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(page, request("mailto:a@b.example")))
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Uri.parse("mailto:a@b.example"), mail.data)
        assertTrue(mail.hasCategory(Intent.CATEGORY_BROWSABLE))
        // tel has no handler, so the start fails and the snackbar names the scheme.
        onUi { client.shouldOverrideUrlLoading(page, request("tel:123")) }
        assertTrue(rule.shows("Нет приложения для ссылки tel://"))

        shadowOf(app).checkActivities(false)
        // An intent: URI is parsed, given CATEGORY_BROWSABLE and loses its component, so it can
        // reach only browsable activities found by resolution.
        client.shouldOverrideUrlLoading(page,
            request("intent://scan/#Intent;scheme=zxing;component=com.example/.Secret;end"))
        val sent = shadowOf(app).nextStartedActivity
        assertTrue(sent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(sent.component)
    }

    @Test
    fun `downloads are queued with the guessed file name and the site's cookies`() {
        rule.submit("example.com")
        val page: WebView = rule.webView
        CookieManager.getInstance().setCookie("https://example.com", "sid=7")
        // The file name comes from Content-Disposition, report.pdf, not from the URL path ending
        // in "get", and the site's cookie is copied into a Cookie header.
        shadowOf(page).downloadListener.onDownloadStart("https://example.com/files/get?id=7", "UA",
            "attachment; filename=\"report.pdf\"", "application/pdf", 1000)
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        // The request id is not known, so the first of ids 0 to 10 that exists is taken.
        val queued = (0L..10L).firstNotNullOf { manager.getRequest(it) }
        assertEquals("report.pdf", shadowOf(queued).title)
        assertTrue(shadowOf(queued).requestHeaders.contains(android.util.Pair("Cookie", "sid=7")))
    }
}
