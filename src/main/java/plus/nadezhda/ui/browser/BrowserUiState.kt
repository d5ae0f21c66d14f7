/*
 * Immutable snapshot of the browser screen: its tabs and selected index, address text, privacy and
 * engine choices, panel flags, schedule data, WireGuard config text and an optional snackbar
 * message.
 */
package plus.nadezhda.ui.browser

import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.ScheduledQuery
import plus.nadezhda.core.SearchEngine

/**
 * By default there is one blank tab, selected at index 0.
 */
data class BrowserUiState(
    val tabs: List<Tab> = listOf(Tab()),
    val activeTabIndex: Int = 0,
    val addressText: String = "",
    val privacyLevel: PrivacyLevel = PrivacyLevel.PRIVATE,
    val engine: SearchEngine = SearchEngine.DUCKDUCKGO,
    val isOverviewOpen: Boolean = false,
    val isSettingsOpen: Boolean = false,
    val desktopUa: Boolean = false,
    val lastSchedule: List<ScheduledQuery> = emptyList(),
    val scheduleVersion: Long = 0L,
    val wireGuardConfigText: String = "",
    val snackbar: String? = null,
) {
    /**
     * An index outside the list falls back to the first tab, and an empty list gives a new Tab();
     * for example, index 3 with two tabs yields tabs[0].
     */
    val activeTab: Tab get() = tabs.getOrElse(activeTabIndex) { tabs.firstOrNull() ?: Tab() }
}
