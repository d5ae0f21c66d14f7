/*
 * Shows the Tor state in a settings column with one action chosen from that state and whether
 * Orbot is installed; handlers come from the caller.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.net.TorState
import plus.nadezhda.net.label
import plus.nadezhda.ui.theme.appleGreen
import plus.nadezhda.ui.theme.appleRed

/** Tor status row plus the action that fits the current state (install Orbot, start or stop Tor). */
@Composable
internal fun ColumnScope.TorStatusRows(
    torState: TorState,
    isOrbotInstalled: Boolean,
    onInstallOrbot: () -> Unit,
    onTorStop: () -> Unit,
    onTorStart: () -> Unit,
) {
    InfoRow(
        title = "Статус",
        value = torState.label(),
        valueColor = when {
            // Green only for On, red for any Error or NotInstalled; every other state passes null
            // and keeps the row's default color.
            torState == TorState.On -> appleGreen
            torState is TorState.Error || torState == TorState.NotInstalled -> appleRed
            else -> null
        }
    )
    when {
        // Checked first, so without Orbot only install is offered whatever torState reports.
        !isOrbotInstalled -> ActionRow(
            title = "Установить Orbot",
            subtitle = "Официальный Tor-клиент от Tor Project",
            onClick = onInstallOrbot
        )
        // Starting counts as running, so a connection in progress can be stopped.
        torState is TorState.On || torState is TorState.Starting -> ActionRow(
            title = "Отключить Tor",
            subtitle = "Браузер перестанет идти через 127.0.0.1:8118",
            onClick = onTorStop
        )
        else -> ActionRow(
            title = "Включить Tor",
            subtitle = "Пустить WebView через Orbot (SOCKS→HTTP :8118)",
            onClick = onTorStart
        )
    }
}
