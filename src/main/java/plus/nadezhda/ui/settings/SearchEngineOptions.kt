package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.ui.browser.BrowserUiState

/** One selectable row per search engine; the current engine is marked as selected. */
@Composable
internal fun ColumnScope.SearchEngineOptions(
    ui: BrowserUiState,
    onEngineChange: (SearchEngine) -> Unit,
) {
    // Rows follow SearchEngine declaration order; adding a constant adds a row here with no other
    // change, and only the row equal to ui.engine shows as selected.
    for (searchEngine in SearchEngine.values()) {
        OptionRow(
            title = searchEngine.displayName,
            selected = searchEngine == ui.engine,
            onSelect = { onEngineChange(searchEngine) }
        )
    }
}
