/*
 * Closed set of connection states; only On and Error carry a value.
 */
package plus.nadezhda.net

sealed class WireGuardState {
    object Off : WireGuardState()
    object Connecting : WireGuardState()
    data class On(val peerEndpoint: String) : WireGuardState()
    data class Error(val message: String) : WireGuardState()
}
