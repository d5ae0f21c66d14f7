/*
 * Embeds one WebView per tab in a Compose tree and keeps each instance in the shared webViewByTab
 * map, so switching tabs reuses the same live page instead of rebuilding it. Settings are applied
 * once when the view is created. The user agent, download listener, navigation client and chrome
 * client are reinstalled whenever the tab, session id or desktop flag changes. A separate effect
 * calls loadUrl only when the requested URL differs from the last one loaded for that tab. Page
 * events, blocked requests and errors go back to the caller through callbacks. destroyTab is the
 * only code path here that destroys a cached view on purpose.
 */
package plus.nadezhda.ui.browser

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream

import plus.nadezhda.core.PrivacySession
import plus.nadezhda.tracker.TrackerBlocker

private const val TAG = "NadezhdaWebView"

/** Desktop UA — used when [BrowserWebView]'s `desktopUa` flag is set. */
private const val DESKTOP_UA =
    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

/**
 * Hosts a [WebView] inside a Compose tree. State:
 *  - WebView instances are cached in [webViewByTab] keyed by tab id and
 *    **never** recreated when the URL changes; only `loadUrl` is re-called.
 *  - Downloads are handed to the system DownloadManager.
 *
 * Security hardening:
 *  - Third-party cookies are off.
 *  - mixedContentMode is set to MIXED_CONTENT_NEVER_ALLOW.
 *  - SSL errors → **cancel**; the error is surfaced instead of letting the
 *    connection quietly succeed.
 *  - `onCreateWindow` is captured (target=_blank) and the popup's URL is
 *    handed to [onOpenedNewWindow] instead of opening a separate window.
 *  - `onRenderProcessGone` catches WebView crashes / OOM kills so the host
 *    Activity does not crash.
 */
@Composable
fun BrowserWebView(
    url: String,
    session: PrivacySession,
    webViewByTab: SnapshotStateMap<String, WebView>,
    tabId: String,
    onPageStarted: (String) -> Unit,
    onProgress: (Int) -> Unit,
    onPageFinished: (url: String, title: String) -> Unit,
    onOpenedNewWindow: (String) -> Unit,
    onNetworkError: (String) -> Unit = {},
    desktopUa: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The composition's context is used to construct the WebView, to start external activities and
    // to look up DownloadManager.
    val context = LocalContext.current
    // Counts renderer crashes. A crash drops the tab's dead view from webViewByTab, and the change
    // of this key then builds a fresh one for it below.
    val rendererCrashes = remember { mutableStateOf(0) }
    // Reuse or create the per-tab WebView. `remember(tabId)` keeps the
    // instance stable across recompositions; it is also stored in
    // `webViewByTab` so it can be managed outside the Compose tree.
    val webView = remember(tabId, rendererCrashes.value) {
        (webViewByTab[tabId] ?: WebView(context).apply {
            // Filling the parent lets the AndroidView's modifier alone decide the on-screen size.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(android.graphics.Color.BLACK)
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Multiple-window support is what makes WebChromeClient.onCreateWindow fire for
                // target=_blank links. With automatic opening off, script calls to window.open
                // without a user gesture do not get a window.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = false
                cacheMode = WebSettings.LOAD_DEFAULT
                builtInZoomControls = true
                displayZoomControls = false
                // Privacy-leaning settings: no databases, file or content
                // access. None of these are required for regular browsing.
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                // Ignore the system font scale.
                textZoom = 100
                // Together with loadWithOverviewMode, pages are laid out at their declared
                // viewport width and start zoomed out to fit the screen.
                useWideViewPort = true
                loadWithOverviewMode = true
                // No geolocation in a private browser.
                setGeolocationEnabled(false)
                safeBrowsingEnabled = false
                // Dark theme override for sites that respect
                // prefers-color-scheme.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    // The feature check is required because setForceDark throws when the installed
                    // WebView does not support it.
                    WebSettingsCompat.setForceDark(
                        settings,
                        WebSettingsCompat.FORCE_DARK_AUTO,
                    )
                }
            }
            // CookieManager is process-wide, so setAcceptCookie affects every tab. The third-party
            // setting is applied per WebView and is set here for this instance only.
            CookieManager.getInstance().also {
                it.setAcceptCookie(true)
                it.setAcceptThirdPartyCookies(this, false)
            }
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }).also { webViewByTab[tabId] = it }
    }
    // Sync desktopUa flag and (re)install listeners every time the
    // view, the session string or the toggle changes.
    LaunchedEffect(webView, session.sessionId, desktopUa) {
        // Setting the agent here instead of at creation lets the desktop toggle take effect on the
        // next load. The page already shown is not reloaded.
        webView.settings.userAgentString = if (desktopUa) DESKTOP_UA else session.userAgent
        // The file name is guessed from the URL, Content-Disposition and MIME type, then the file
        // is queued into the public Downloads folder. Any exception, such as
        // DownloadManager.Request rejecting a non-http(s) URL, is only logged.
        webView.setDownloadListener { dUrl, dUserAgent, dContentDisposition, dMimeType, _ ->
            try {
                val fileName = URLUtil.guessFileName(
                    dUrl, dContentDisposition, dMimeType)
                val request = DownloadManager.Request(Uri.parse(dUrl))
                    .setMimeType(dMimeType ?: "application/octet-stream")
                    .setTitle(fileName)
                    .setDescription("Надежда+")
                    .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    .setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, fileName,
                    )
                    .addRequestHeader("User-Agent", dUserAgent ?: session.userAgent)
                // The site's cookies go along, so a download behind a login gets the file.
                CookieManager.getInstance().getCookie(dUrl)?.let { request.addRequestHeader("Cookie", it) }
                (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            } catch (t: Throwable) {
                Log.w(TAG, "download failed: ${t.message}")
            }
        }
        // The client is rebuilt on each effect run, so it captures the session and callbacks
        // current at that run.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, u: String?, favicon: Bitmap?) {
                u?.let(onPageStarted)
                // session.injectedJs is evaluated at the start of every main-frame page load.
                view?.evaluateJavascript(session.injectedJs, null)
            }
            override fun onPageFinished(view: WebView?, u: String?) {
                // Null values become empty strings, so callers always get non-null arguments.
                onPageFinished(u ?: "", view?.title ?: "")
            }
            // Returning false lets the WebView load the URL itself, and returning true means it
            // was handled here. The scheme is lowercased, so "HTTPS" behaves like "https". A
            // missing scheme becomes "" and falls into the else branch.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val target = request?.url ?: return false
                val scheme = target.scheme?.lowercase() ?: ""
                return when (scheme) {
                    "http", "https", "about", "data" -> false
                    "intent" -> {
                        runCatching {
                            val intent = Intent.parseUri(target.toString(), Intent.URI_INTENT_SCHEME)
                            // Only let web content reach browsable activities.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing component and selector, together with the BROWSABLE
                            // category, means resolution goes only through action, data and
                            // categories. A page cannot name an explicit activity to launch.
                            intent.component = null
                            intent.selector = null
                            // NEW_TASK lets startActivity succeed even when the context is not an
                            // Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }.onFailure {
                            // Only a missing handler is reported to the user. Other failures, such
                            // as a malformed intent URI or a SecurityException, are just logged.
                            if (it is ActivityNotFoundException) {
                                onNetworkError("Нет приложения для ссылки $scheme://")
                            } else {
                                Log.w(TAG, "scheme dispatch failed: ${it.message}")
                            }
                        }
                        // true is returned whether the launch worked or not, so the WebView never
                        // tries to load an intent: URL as a page.
                        true
                    }
                    else -> {
                        // Off-spec scheme (e.g. mailto:, tel:) →
                        // hand to the system app.
                        runCatching {
                            // For example, tel:123 or mailto:a@b is sent as ACTION_VIEW with the
                            // raw URI to whatever browsable activity handles it.
                            context.startActivity(Intent(Intent.ACTION_VIEW, target).apply {
                                addCategory(Intent.CATEGORY_BROWSABLE)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            })
                        }.onFailure {
                            if (it is ActivityNotFoundException) {
                                onNetworkError("Нет приложения для ссылки $scheme://")
                            } else {
                                Log.w(TAG, "scheme dispatch failed: ${it.message}")
                            }
                        }
                        true
                    }
                }
            }
            override fun shouldInterceptRequest(
                view: WebView?, request: WebResourceRequest?,
            ): WebResourceResponse? {
                // This callback runs off the UI thread for every request, including subresources.
                // Returning null lets the WebView fetch normally.
                val u = request?.url ?: return null
                // Requests for which TrackerBlocker.isBlocked is true get an empty text/plain body
                // instead of network data.
                if (!TrackerBlocker.isBlocked(u)) return null
                return WebResourceResponse(
                    "text/plain", "utf-8",
                    // Empty stream — never `null` because returning null
                    // would let the request try the real network.
                    ByteArrayInputStream(byteArrayOf()),
                )
            }
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?,
            ) {
                // Only main-frame failures are reported, so a failed image or script does not
                // replace the whole page with the error page.
                if (request?.isForMainFrame == true) {
                    // The fallback text is used when the WebView gives no description.
                    val msg = error?.description?.toString() ?: "Ошибка сети"
                    onNetworkError(msg)
                    renderErrorPage(view, msg)
                }
            }
            override fun onReceivedSslError(
                view: WebView?, handler: SslErrorHandler?, error: SslError?,
            ) {
                // cancel aborts the load instead of proceeding. primaryError is an integer
                // SslError constant and is shown as its number.
                handler?.cancel()
                val reason = "TLS-ошибка · ${error?.primaryError?.toString() ?: "invalid certificate"}"
                onNetworkError(reason)
                renderErrorPage(view, reason)
            }
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // didCrash tells a real crash apart from the system killing the renderer.
                Log.e(TAG, "render process gone, detail=${detail?.didCrash()}")
                // Destroy the dead WebView, drop it from the cache so a
                // fresh one is built for the tab, and report the crash.
                try {
                    view?.destroy()
                } catch (_: Throwable) {}
                webViewByTab.remove(tabId)
                rendererCrashes.value++
                onNetworkError("Вкладка перезапустилась после сбоя рендера")
                // Returning true tells the WebView the app has handled the loss, which keeps the
                // app process from being terminated.
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100 and is passed through unchanged.
                onProgress(newProgress)
            }
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Non-blank titles are sent early through onPageFinished with the current URL, so
                // that callback can fire more than once per page.
                if (!title.isNullOrBlank()) {
                    onPageFinished(view?.url ?: "", title)
                }
            }
            override fun onCreateWindow(
                view: WebView?, isDialog: Boolean, isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // Steal the popup target: a throwaway WebView catches the
                // first navigation and hands its URL to onOpenedNewWindow.
                // The transport carried by resultMsg is the handshake object for the new window.
                // Without it, false is returned and no window is created.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                    ?: return false
                // This helper view is never attached to the layout. Its first navigation is
                // caught, its URL is forwarded, and the view is destroyed.
                val popupWebView = WebView(view!!.context)
                popupWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView?, req: WebResourceRequest?): Boolean {
                        req?.url?.toString()?.let(onOpenedNewWindow)
                        try {
                            v?.destroy()
                        } catch (_: Throwable) {}
                        return true
                    }
                }
                // Assigning the helper to the transport and sending the message routes the popup's
                // load into the helper.
                transport.webView = popupWebView
                resultMsg?.sendToTarget()
                return true
            }
        }
    }

    // Starts from the view's own URL, so a cached tab's page is not loaded again when the tab is
    // shown again, while a new view (null URL) always loads its tab's first URL.
    val lastLoadedUrl = remember(webView) { mutableStateOf<String?>(webView.url) }
    LaunchedEffect(url, webView) {
        if (url.isNotBlank() && url != "about:blank") {
            if (lastLoadedUrl.value != url) {
                lastLoadedUrl.value = url
                try {
                    // The Accept-Language header is added to this top-level request only, not to
                    // the subresources the page loads afterwards.
                    webView.loadUrl(url, mapOf("Accept-Language" to session.acceptLanguage))
                } catch (t: Throwable) {
                    Log.w(TAG, "loadUrl failed: ${t.message}")
                    onNetworkError(t.message ?: "navigation failed")
                }
            }
        }
    }

    // Disposing the composable leaves the WebView alive in webViewByTab. Releasing it is up to
    // destroyTab.
    DisposableEffect(tabId) {
        onDispose {
            // Don't tear down the WebView here — the cache outlives
            // Compose recompositions intentionally; destroyTab releases it.
        }
    }
    // The factory hands back the cached instance. Updates are a no-op because URL changes go
    // through the effect above. Keyed by the view, so another tab's view, or the fresh one after a
    // renderer crash, replaces the shown one.
    key(webView) {
        AndroidView(
            factory = { webView },
            modifier = modifier,
            update = {
                // No-op.
            },
        )
    }
}

/** Release a single tab's WebView. */
fun destroyTab(webViewByTab: SnapshotStateMap<String, WebView>, tabId: String) {
    // An unknown tab id does nothing. The entry is removed first, so it is gone from the map even
    // if a later step throws.
    val webView = webViewByTab.remove(tabId) ?: return
    try {
        // Loading stops and about:blank replaces the page before the view is detached from its
        // parent. That lets a parent-less view be torn down, and destroy comes last because the
        // WebView accepts no calls after it.
        webView.stopLoading()
        webView.loadUrl("about:blank")
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.clearHistory()
        // false clears only the in-memory cache and keeps disk files.
        webView.clearCache(false)
        webView.destroy()
    } catch (_: Throwable) {
        // best-effort
    }
}

/**
 * Builds a self-contained dark HTML page with the message between < and > escaped, then loads it
 * into the given view. A null view makes this do nothing.
 */
private fun renderErrorPage(view: WebView?, message: String) {
    // Minimal dark error page showing the escaped message.
    val escaped = message.replace("<", "&lt;").replace(">", "&gt;")
    val html = """
        <!doctype html>
        <html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <style>
          html,body{margin:0;padding:0;background:#000;color:#fff;
            font:15px -apple-system,BlinkMacSystemFont,"SF Pro Text","Segoe UI",system-ui,sans-serif;
            height:100%;}
          .wrap{display:flex;align-items:center;justify-content:center;height:100%;padding:24px;
            text-align:center;}
          .card{max-width:420px;}
          h1{font-size:20px;font-weight:600;letter-spacing:-0.02em;margin:0 0 10px;}
          p{color:#AEAEB2;margin:0;line-height:1.5;}
          .dot{display:inline-block;width:6px;height:6px;border-radius:50%;
            background:#FF453A;vertical-align:middle;margin-right:8px;}
        </style></head><body><div class="wrap"><div class="card">
          <h1><span class="dot"></span>Страница не загрузилась</h1>
          <p>$escaped</p>
        </div></div></body></html>
    """.trimIndent()
    // A null base URL means the error page does not take on the failed site's origin, and a null
    // history URL records no real address for it.
    view?.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
}
