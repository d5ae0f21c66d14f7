/*
 * Turns each Tor and WireGuard connection state into a Russian status string, appending the error
 * message or the peer endpoint when the state carries one.
 */
package plus.nadezhda.net

// Human-readable labels for the Tor and WireGuard tunnel states.

fun TorState.label(): String = when (this) {
    // TorState is sealed, so with no else branch a new subtype will not compile until it gets a
    // label here.
    TorState.Off          -> "Выключен"
    TorState.NotInstalled -> "Orbot не установлен"
    TorState.Starting     -> "Подключение…"
    TorState.On           -> "Подключён"
    is TorState.Error     -> "Ошибка: $message"
}

fun WireGuardState.label(): String = when (this) {
    WireGuardState.Off              -> "Выключен"
    WireGuardState.Connecting       -> "Подключение…"
    is WireGuardState.On            -> "Подключён · $peerEndpoint"
    is WireGuardState.Error         -> "Ошибка: $message"
}
