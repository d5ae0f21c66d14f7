/*
 * Shows a single selectable row that reflects ui.desktopUa and forwards taps to onToggleDesktopUa.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.ui.browser.BrowserUiState

@Composable
internal fun ColumnScope.DesktopUaSection(
    ui: BrowserUiState,
    onToggleDesktopUa: () -> Unit,
) {
    // The subtitle and the selected mark both read ui.desktopUa, so the row holds no state of its
    // own.
    OptionRow(
        title = "Desktop User-Agent",
        subtitle = if (ui.desktopUa) "Сайты получают десктопную версию" else "Обычный мобильный UA из пула устройств",
        selected = ui.desktopUa,
        onSelect = onToggleDesktopUa,
    )
}
