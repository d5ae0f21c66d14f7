package plus.nadezhda.ui.browser

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLEncoder
import java.util.concurrent.Semaphore
import plus.nadezhda.core.PrivacySession
import plus.nadezhda.core.ScheduledQuery
import plus.nadezhda.core.SearchEngine

/**
 * Dispatches decoy search queries through a throwaway `WebView` that is
 * destroyed as soon as its page finishes loading or fails.  At most
 * [MAX_INFLIGHT] decoy `WebView`s are alive at a time.
 */
object DecoyDispatcher {

    private const val MAX_INFLIGHT = 3
    /**
     * Fair ordering hands freed permits out in release order, though dispatch only ever tries
     * without waiting.
     */
    private val gate = Semaphore(MAX_INFLIGHT, /*fair=*/true)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Dispatch a single [ScheduledQuery].  No-op for real queries.  Drops
     * silently if all in-flight slots are taken (decoys are best-effort).
     */
    fun dispatch(context: Context, q: ScheduledQuery, session: PrivacySession) {
        if (q.isReal) return
        // The call never blocks: with all 3 permits held, the decoy is dropped. Every acquired
        // permit must be released exactly once, by teardown or by the construction-failure path.
        if (!gate.tryAcquire()) return
        val app = context.applicationContext
        // WebView is created and driven on the main looper, so this work is posted there.
        main.post {
            // An engine name that is not a SearchEngine constant falls back to DuckDuckGo instead
            // of throwing.
            val engine = runCatching { SearchEngine.valueOf(q.engine) }
                .getOrDefault(SearchEngine.DUCKDUCKGO)
            // Here spaces stay encoded as "+", unlike urlEncode in BrowserViewModel.
            val url = engine.baseUrl + URLEncoder.encode(q.query, "UTF-8")
            val wv = try { WebView(app) } catch (_: Throwable) {
                // Couldn't even construct the WebView — release the gate and bail.
                gate.release()
                return@post
            }
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                userAgentString = session.userAgent
                mediaPlaybackRequiresUserGesture = true
                setGeolocationEnabled(false)
            }
            wv.webViewClient = object : WebViewClient() {
                // Both callbacks can fire for one load; tear down only once.
                private var finished = false

                private fun finish(view: WebView) {
                    if (finished) return
                    finished = true
                    teardown(view)
                }

                override fun onPageFinished(view: WebView, url: String) {
                    finish(view)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    finish(view)
                }
            }
            try {
                wv.loadUrl(url, mapOf("Accept-Language" to session.acceptLanguage))
            } catch (_: Throwable) {
                // If loadUrl throws, the WebView is torn down here so the permit is not held
                // forever.
                teardown(wv)
            }
        }
    }

    private fun teardown(wv: WebView?) {
        try {
            wv?.stopLoading()
            wv?.clearHistory()
            wv?.destroy()
        } catch (_: Throwable) {
            // ignore
        }
        // The permit is released even if stopping or destroying the WebView threw.
        gate.release()
    }
}
