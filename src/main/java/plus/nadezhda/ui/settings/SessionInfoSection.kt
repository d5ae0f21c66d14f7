/*
 * Lists read-only session facts as InfoRows: the core in use, the fingerprint profile, a shortened
 * session ID and the tracker block count.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.tracker.TrackerBlocker
import plus.nadezhda.ui.theme.appleGreen
import plus.nadezhda.ui.theme.appleRed

@Composable
internal fun ColumnScope.SessionInfoSection(
    isNative: Boolean,
    fingerprintSummary: String,
    sessionId: String,
) {
    InfoRow(
        "Ядро",
        if (isNative) "Нативное Rust-ядро" else "Kotlin fallback",
        if (isNative) appleGreen else appleRed,
    )
    InfoRow("Профиль", fingerprintSummary)
    // Shows only the first eight characters of the ID plus an ellipsis; a shorter ID appears
    // whole, still followed by the ellipsis.
    InfoRow("Session ID", sessionId.take(8) + "…")
    InfoRow("Заблокировано трекеров", TrackerBlocker.blockedCount.toString())
}
