package plus.nadezhda

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import plus.nadezhda.ui.browser.BrowserViewModel

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The app's activity, with ViewModels built for this test's Application: AndroidViewModelFactory
 * keeps the first Application it is given in a static, which outlives Robolectric's per-test one.
 */
fun appRule(): AppRule {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return createAndroidComposeRule<MainActivity>()
}

val AppRule.model: BrowserViewModel get() = ViewModelProvider(activity)[BrowserViewModel::class.java]

/** The active tab's WebView, as BrowserWebView put it in the window. */
val AppRule.webView: WebView get() = findWebView(activity.window.decorView)!!

private fun findWebView(view: View): WebView? = view as? WebView
    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

/** The icon buttons, in screen order: tabs, settings, then the bottom bar's enabled icons. */
fun AppRule.iconButton(index: Int): SemanticsNodeInteraction =
    onAllNodes(hasClickAction() and !hasSetTextAction() and !hasContentDescription("Очистить"))[index]

fun AppRule.addressField(): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[0]

fun AppRule.submit(text: String) {
    addressField().performTextReplacement(text)
    addressField().performImeAction()
    settle()
}

fun AppRule.settle() {
    waitForIdle()
    shadowOf(Looper.getMainLooper()).idle()
    waitForIdle()
}

fun AppRule.shows(text: String): Boolean = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** Robolectric's WebView, also keeping every WebView that was asked to load a URL (decoys included). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    private lateinit var real: WebView

    @Implementation
    override fun loadUrl(url: String, headers: Map<String, String>) {
        super.loadUrl(url, headers)
        loaded += real
    }

    companion object {
        val loaded = mutableListOf<WebView>()
    }
}
