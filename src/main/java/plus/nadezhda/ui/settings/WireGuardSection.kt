/*
 * Renders the WireGuard settings block: a status row, an editable .conf text field, and Connect
 * and Disconnect buttons. All state comes in through wireGuardState and ui, and every change goes
 * back out through callbacks, so the section keeps nothing itself. Connect first asks VpnService
 * for a permission intent, then either starts directly or hands that intent to the supplied
 * launcher.
 */
package plus.nadezhda.ui.settings

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.net.label
import plus.nadezhda.net.looksLikeWireGuardConfig
import plus.nadezhda.ui.browser.BrowserUiState
import plus.nadezhda.ui.theme.appleGreen
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleRed

@Composable
internal fun ColumnScope.WireGuardSection(
    wireGuardState: WireGuardState,
    ui: BrowserUiState,
    onWireGuardConfigChange: (String) -> Unit,
    context: Context,
    onWireGuardStart: () -> Unit,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onWireGuardStop: () -> Unit,
) {
    // Connect needs text that passes looksLikeWireGuardConfig and a tunnel that is not already On;
    // an empty or malformed config keeps the button disabled.
    val canConnect = looksLikeWireGuardConfig(ui.wireGuardConfigText) && wireGuardState !is WireGuardState.On
    // Connecting counts as connected here, so while a connection is in progress Connect is off and
    // Disconnect is on.
    val connected = wireGuardState is WireGuardState.On || wireGuardState is WireGuardState.Connecting
    // The status colour is green for On, red for Error and null for every other state.
    InfoRow(
        "Статус",
        wireGuardState.label(),
        when (wireGuardState) {
            is WireGuardState.On -> appleGreen
            is WireGuardState.Error -> appleRed
            else -> null
        },
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Конфиг (.conf)", color = appleLabel2, style = MaterialTheme.typography.labelMedium)
        // The field shows ui.wireGuardConfigText and only reports edits upward, so typed text
        // appears once the caller writes it back; capitalization and autocorrect are off so that
        // keys are not altered.
        OutlinedTextField(
            value = ui.wireGuardConfigText,
            onValueChange = onWireGuardConfigChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text("[Interface]\nPrivateKey = …\nAddress = …\n\n[Peer]\nPublicKey = …\nAllowedIPs = 0.0.0.0/0") },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // When prepare() returns an intent, onWireGuardStart is not called here; the system
            // consent screen is launched instead, and its result goes to vpnPrepareLauncher.
            Button(
                onClick = {
                    // VPN permission must be granted first; prepare() returns null once it is
                    val intent = VpnService.prepare(context)
                    if (intent == null) onWireGuardStart() else vpnPrepareLauncher.launch(intent)
                },
                enabled = canConnect && !connected,
                modifier = Modifier.weight(1f),
            ) {
                Text("Подключить")
            }
            // Disconnect is enabled exactly when connected is true, including mid-connect, and
            // stays disabled in every other state, Error included.
            OutlinedButton(
                onClick = onWireGuardStop,
                enabled = connected,
                modifier = Modifier.weight(1f),
            ) {
                Text("Отключить")
            }
        }
    }
}
