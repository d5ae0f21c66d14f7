/*
 * Exercises BrowserViewModel, TrackerBlocker and DecoyDispatcher directly, without the UI. It
 * covers how address input resolves to a URL or a search, how tab selection clamps and closing
 * moves the selection, how tracker hosts match, and the cap on decoy WebViews in flight.
 * RecordingWebView records every WebView asked to load, which is how the decoy test counts loads.
 */
package plus.nadezhda.ui.browser

import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plus.nadezhda.RecordingWebView
import plus.nadezhda.core.ScheduledQuery
import plus.nadezhda.tracker.TrackerBlocker

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class BrowserRulesTest {

    private val model = BrowserViewModel(RuntimeEnvironment.getApplication())

    /**
     * Mirrors typing and pressing enter: set the address text, then submit, and return the
     * navigation the model decided on.
     */
    private fun submit(text: String): NavigateCommand {
        model.onAddressChange(text)
        return model.onAddressSubmit()
    }

    @Test
    fun `address input resolves to a URL or a search`() {
        // Host-like input, with or without a scheme or port and with surrounding spaces, becomes a
        // URL with https added when no scheme is given; empty input becomes about:blank, and none
        // of these schedule a search.
        for ((input, url) in listOf(
            "example.com" to "https://example.com",
            "  example.com/a?b=1  " to "https://example.com/a?b=1",
            "http://localhost:8080/x" to "http://localhost:8080/x",
            "localhost:3000" to "https://localhost:3000",
            "localhost" to "https://localhost",
            "[::1]" to "https://[::1]",
            "" to "about:blank",
        )) {
            val nav = submit(input)
            assertEquals(input, url, nav.url)
            assertTrue(input, nav.schedule.isEmpty())
        }
        // Spaces, a trailing dot or a bare word make a search: "c++ a&b" is percent-encoded to
        // c%2B%2B%20a%26b, while the real scheduled query keeps the raw text.
        for ((input, url) in listOf(
            "privacy tools" to "https://duckduckgo.com/?q=privacy%20tools",
            "kotlin." to "https://duckduckgo.com/?q=kotlin.",
            "c++ a&b" to "https://duckduckgo.com/?q=c%2B%2B%20a%26b",
            "word" to "https://duckduckgo.com/?q=word",
        )) {
            val nav = submit(input)
            assertEquals(input, url, nav.url)
            assertEquals(input, nav.schedule.single { it.isReal }.query)
        }
    }

    @Test
    fun `tab selection clamps and closing keeps the right tab active`() {
        submit("a.example")
        model.newTab()
        model.newTab()
        // Index 7 is past the three tabs, so selection clamps to index 2, a new tab whose address
        // field is empty.
        model.selectTab(7)
        assertEquals(2, model.ui.value.activeTabIndex)
        assertEquals("", model.ui.value.addressText)
        model.selectTab(0)
        assertEquals("https://a.example", model.ui.value.addressText)
        // Closing after the active tab, then the active last one.
        model.closeTab(2)
        assertEquals(0, model.ui.value.activeTabIndex)
        model.selectTab(1)
        val closed = model.ui.value.tabs[1].id
        // closeTab returns the closed tab's id; with tab 1 both active and last, the selection
        // moves back to index 0.
        assertEquals(closed, model.closeTab(1))
        assertEquals(0, model.ui.value.activeTabIndex)
        // The last tab is replaced by a fresh one.
        val last = model.ui.value.tabs.single().id
        // Closing the only tab returns its id and leaves exactly one new about:blank tab with a
        // different id.
        assertEquals(last, model.closeTab(0))
        val fresh = model.ui.value.tabs.single()
        assertTrue(fresh.id != last && fresh.url == "about:blank")
    }

    @Test
    fun `tracker hosts match on the host and its parent domains only`() {
        TrackerBlocker.resetCounter()
        // The host or any parent domain may match, case-insensitively; each of these five URLs is
        // blocked and counted once.
        for (url in listOf("https://doubleclick.net/", "https://a.b.doubleclick.net/x", "https://STATS.G.DoubleClick.net/",
            "https://static.hotjar.com/s.js", "http://x.mc.yandex.ru/watch")) {
            assertTrue(url, TrackerBlocker.isBlocked(Uri.parse(url)))
        }
        // A name that merely ends with the tracker domain, the tracker domain as a leading label,
        // unlisted hosts such as yandex.ru, and non-http URIs must not match.
        for (url in listOf("https://notdoubleclick.net/", "https://doubleclick.net.example.com/", "https://example.com/",
            "https://linkedin.com/li/track", "https://yandex.ru/metrika", "mailto:a@b.c", "about:blank")) {
            assertFalse(url, TrackerBlocker.isBlocked(Uri.parse(url)))
        }
        // The counter was reset at the start, so only the five blocked URLs are counted.
        assertEquals(5, TrackerBlocker.blockedCount)
    }

    @Test
    fun `at most three decoys are in flight and real queries are never sent`() {
        // The load record is shared across tests, so it is cleared before counting.
        RecordingWebView.loaded.clear()
        val context = RuntimeEnvironment.getApplication()
        val decoy = ScheduledQuery(500, "рецепт борща", "GOOGLE", false, false)
        // A real query must never be sent as a decoy; of the four decoys that follow, only three
        // load, so at most three are in flight.
        DecoyDispatcher.dispatch(context, decoy.copy(isReal = true), model.session)
        repeat(4) { DecoyDispatcher.dispatch(context, decoy, model.session) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, RecordingWebView.loaded.size)
        // Decoys load the engine's search URL with the phrase UTF-8 percent-encoded and + between
        // words.
        assertEquals("https://www.google.com/search?q=%D1%80%D0%B5%D1%86%D0%B5%D0%BF%D1%82+%D0%B1%D0%BE%D1%80%D1%89%D0%B0",
            shadowOf(RecordingWebView.loaded[0]).lastLoadedUrl)
        // A finished decoy frees its slot.
        val first = RecordingWebView.loaded[0]
        // Finishing the first decoy destroys its WebView and frees a slot, so one more load
        // happens, four in all.
        shadowOf(first).webViewClient.onPageFinished(first, "")
        DecoyDispatcher.dispatch(context, decoy, model.session)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, RecordingWebView.loaded.size)
        assertTrue(shadowOf(first).wasDestroyCalled())
        // Finish the remaining decoys so no slot stays taken in the shared DecoyDispatcher for the
        // next test.
        for (web in RecordingWebView.loaded.drop(1)) shadowOf(web).webViewClient.onPageFinished(web, "")
    }
}
