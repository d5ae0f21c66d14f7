package plus.nadezhda.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orbot-based Tor transport. The browser never talks to Tor directly:
 * the WebView is routed through Orbot's local HTTP proxy (127.0.0.1:8118).
 *
 * Control flow:
 *   1. [requestStart] sends `org.torproject.android.intent.action.START` to Orbot.
 *   2. Orbot broadcasts `org.torproject.android.intent.action.STATUS` with the
 *      `STATUS` extra set to `ON` / `OFF` / `STARTING` / `STOPPING`.
 *   3. When the broadcast says ON, a `ProxyController.setProxyOverride`
 *      points the WebView engine at Orbot's HTTP proxy; OFF clears it.
 *   4. [stop] clears the override.
 *
 * If Orbot isn't installed, [openInstallPage] sends the user to its listing.
 */
object TorController {

    private const val TAG = "TorController"

    const val ORBOT_PACKAGE                    = "org.torproject.android"
    private const val ORBOT_ACTION_START       = "org.torproject.android.intent.action.START"
    private const val ORBOT_ACTION_STATUS      = "org.torproject.android.intent.action.STATUS"
    private const val ORBOT_EXTRA_STATUS       = "org.torproject.android.intent.extra.STATUS"
    private const val ORBOT_EXTRA_PACKAGE_NAME = "org.torproject.android.intent.extra.PACKAGE_NAME"

    /** Orbot's local HTTP proxy endpoint. */
    private const val ORBOT_HTTP_HOST = "127.0.0.1"
    private const val ORBOT_HTTP_PORT = 8118

    private val _state = MutableStateFlow<TorState>(TorState.Off)
    val state: StateFlow<TorState> = _state.asStateFlow()

    private var receiver: BroadcastReceiver? = null

    fun isOrbotInstalled(context: Context): Boolean = runCatching {
        context.packageManager.getPackageInfo(ORBOT_PACKAGE, 0)
        true
    }.getOrDefault(false)

    /** Ask Orbot to start its tunnel. Status flips asynchronously once Orbot
     *  reports ON via broadcast. */
    fun requestStart(context: Context) {
        if (!isOrbotInstalled(context)) {
            _state.value = TorState.NotInstalled
            return
        }
        _state.value = TorState.Starting
        ensureReceiver(context.applicationContext)
        val intent = Intent(ORBOT_ACTION_START).apply {
            setPackage(ORBOT_PACKAGE)
            putExtra(ORBOT_EXTRA_PACKAGE_NAME, context.packageName)
        }
        runCatching { context.sendBroadcast(intent) }
            .onFailure { e ->
                Log.w(TAG, "start broadcast failed: ${e.message}")
                _state.value = TorState.Error(e.message ?: "broadcast failed")
            }
    }

    /** Stop the tunnel: drop the proxy override. Orbot itself is left
     *  running. */
    fun stop(context: Context) {
        _state.value = TorState.Off
        applyProxy(context, enable = false)
    }

    /** Best-effort push of the proxy override into the WebView engine via
     *  the Jetpack `ProxyController`. A WebView without the proxy-override
     *  feature can't be routed through Orbot, so enabling there is an error. */
    fun applyProxy(context: Context, enable: Boolean) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            if (enable) _state.value = TorState.Error("WebView lacks proxy override")
            return
        }
        try {
            if (enable) {
                val proxy = ProxyConfig.Builder()
                    .addProxyRule("$ORBOT_HTTP_HOST:$ORBOT_HTTP_PORT")
                    .addBypassRule("127.0.0.1")
                    .addBypassRule("localhost")
                    .build()
                ProxyController.getInstance().setProxyOverride(proxy, proxyExecutor) {
                    Log.i(TAG, "proxy applied")
                }
            } else {
                ProxyController.getInstance().clearProxyOverride(proxyExecutor) {
                    Log.i(TAG, "proxy cleared")
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "proxy apply failed: ${t.message}")
            _state.value = TorState.Error(t.message ?: "proxy apply failed")
        }
    }

    /** Open Orbot's listing (Play Store first, F-Droid fallback). */
    fun openInstallPage(context: Context) {
        val playUri = Uri.parse("https://play.google.com/store/apps/details?id=$ORBOT_PACKAGE")
        val fdroid  = Uri.parse("https://f-droid.org/packages/$ORBOT_PACKAGE/")
        val playIntent = Intent(Intent.ACTION_VIEW, playUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        runCatching { context.startActivity(playIntent) }.onFailure {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, fdroid).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }
    }

    /** Drop the broadcast receiver registered in [receiver]. */
    fun release(context: Context) {
        receiver?.let {
            runCatching { context.applicationContext.unregisterReceiver(it) }
            receiver = null
        }
    }

    // ─────────────────────────── internals ───────────────────────────

    private val proxyExecutor: Executor by lazy {
        Executors.newSingleThreadExecutor { r -> Thread(r, "nadezhda-proxy").apply { isDaemon = true } }
    }

    private fun ensureReceiver(appCtx: Context) {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                val status = intent.getStringExtra(ORBOT_EXTRA_STATUS) ?: return
                when (status) {
                    "ON" -> {
                        _state.value = TorState.On
                        applyProxy(appCtx, enable = true)
                    }
                    "STARTING", "STOPPING" -> _state.value = TorState.Starting
                    "OFF" -> {
                        _state.value = TorState.Off
                        applyProxy(appCtx, enable = false)
                    }
                }
            }
        }
        val filter = IntentFilter(ORBOT_ACTION_STATUS)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appCtx.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appCtx.registerReceiver(r, filter)
            }
            receiver = r
        } catch (t: Throwable) {
            Log.w(TAG, "registerReceiver failed: ${t.message}")
        }
    }
}
