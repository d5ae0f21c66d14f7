/*
 * Stand-in for a device WebView that has the proxy-override feature, which Robolectric's WebView
 * lacks. ShadowWebViewFeature reports PROXY_OVERRIDE, and only it, as supported;
 * ShadowProxyController keeps the ProxyConfig that TorController sets, drops it when cleared and
 * runs the listener on the given executor. No traffic is routed. A test turns both on with @Config.
 */
package plus.nadezhda.stubs

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.PROXY_OVERRIDE
    }
}

@Implements(ProxyController::class)
class ShadowProxyController {
    companion object {
        /** The proxy override in force, null while none is set. */
        var current: ProxyConfig? = null

        @JvmStatic
        @Implementation
        fun getInstance(): ProxyController = object : ProxyController() {
            override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
                current = proxyConfig
                executor.execute(listener)
            }

            override fun clearProxyOverride(executor: Executor, listener: Runnable) {
                current = null
                executor.execute(listener)
            }
        }
    }
}
