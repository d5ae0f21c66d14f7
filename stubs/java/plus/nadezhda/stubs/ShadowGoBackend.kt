/*
 * Stand-in for the WireGuard tunnel library's GoBackend under Robolectric. The real backend runs
 * the tunnel in wg-go, whose native libraries are built for Android devices only, through the
 * device's VPN service; neither exists here. This shadow replaces its constructor (which loads
 * wg-go) and setState, which brings the tunnel to the asked state at once. Config parsing stays the
 * real library's. Registered in robolectric.properties.
 */
package plus.nadezhda.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {

    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        tunnel.onStateChange(state)
        return state
    }
}
