package plus.nadezhda.net

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * WireGuard tunnel controller — wraps the `com.wireguard.android` tunnel
 * library's [GoBackend].
 *
 * Config validation is minimal: the WG library's parser handles strict
 * conformance. [looksLikeWireGuardConfig] only checks whether the text
 * looks like a config at all.
 */
class WireGuardController(private val appContext: Context) {

    private val _state = MutableStateFlow<WireGuardState>(WireGuardState.Off)
    val state: StateFlow<WireGuardState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val backend: Backend by lazy { GoBackend(appContext) }

    private val tunnel = NadezhdaTunnel()

    /** Bring the tunnel up with the given .conf text. */
    fun start(configText: String) {
        scope.launch {
            _state.value = WireGuardState.Connecting
            runCatching {
                val cfg = Config.parse(
                    ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8))
                )
                _currentConfig = cfg  // store for getCurrentConfig()
                backend.setState(tunnel, Tunnel.State.UP, cfg)
                _state.value = WireGuardState.On(
                    cfg.peers.firstOrNull()?.endpoint?.orElse(null)?.toString().orEmpty()
                )
            }.onFailure { e ->
                _state.value = WireGuardState.Error(e.message ?: "unknown error")
            }
        }
    }

    /** Stop the tunnel. */
    fun stop() {
        scope.launch {
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            _state.value = WireGuardState.Off
        }
    }

    /** Last parsed config passed to the backend, or null if none yet. */
    @Volatile private var _currentConfig: Config? = null
    fun getCurrentConfig(): Config? = _currentConfig

    /** Library expects a Tunnel implementation; we only need a name. */
    private class NadezhdaTunnel : Tunnel {
        override fun getName(): String = "nadezhda0"
        override fun onStateChange(newState: Tunnel.State) { /* state reported via flow */ }
    }
}
