package plus.nadezhda.net

/**
 * States of the Tor (Orbot) connection, observed through [TorController.state].
 */
sealed class TorState {
    object Off          : TorState()
    object NotInstalled : TorState()
    object Starting     : TorState()
    object On           : TorState()
    data class Error(val message: String) : TorState()
}
