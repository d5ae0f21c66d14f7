/*
 * Renders the privacy-level choices in a settings column, marking the one equal to the UI state's
 * level; tapping a row hands that level to onLevelChange.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.ui.browser.BrowserUiState

/** One selectable row per privacy level; the current level is marked as selected. */
@Composable
internal fun ColumnScope.PrivacyLevelOptions(
    ui: BrowserUiState,
    onLevelChange: (PrivacyLevel) -> Unit,
) {
    // Rows follow enum declaration order, so reordering PrivacyLevel reorders the list.
    for (privacyLevel in PrivacyLevel.values()) {
        OptionRow(
            title = privacyLevel.displayName,
            subtitle = levelSubtitle(privacyLevel),
            selected = privacyLevel == ui.privacyLevel,
            onSelect = { onLevelChange(privacyLevel) }
        )
    }
}
