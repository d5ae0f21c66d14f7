/*
 * Builds the full-screen settings page in Compose: a fixed header with a Done button sits above a
 * scrolling column of titled sections. Each section is a Section, which draws a caption over a
 * rounded card. The caller supplies all displayed state through parameters, and every user choice
 * leaves through the on* callbacks. The screen itself keeps only its scroll position and an
 * activity-result launcher. The internal row composables at the end give the section bodies a
 * shared row layout of title, optional subtitle and trailing content.
 */
package plus.nadezhda.ui.settings

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.ui.browser.BrowserUiState
import plus.nadezhda.ui.theme.appleBlue
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleSeparator
import plus.nadezhda.ui.theme.appleSurface

@Composable
fun SettingsScreen(
    ui: BrowserUiState,
    isNative: Boolean,
    fingerprintSummary: String,
    sessionId: String,
    torState: TorState,
    wireGuardState: WireGuardState,
    isOrbotInstalled: Boolean,
    onLevelChange: (PrivacyLevel) -> Unit,
    onEngineChange: (SearchEngine) -> Unit,
    onToggleDesktopUa: () -> Unit,
    onDismiss: () -> Unit,
    onTorStart: () -> Unit,
    onTorStop: () -> Unit,
    onInstallOrbot: () -> Unit,
    onWireGuardConfigChange: (String) -> Unit,
    onWireGuardStart: () -> Unit,
    onWireGuardStop: () -> Unit,
) {
    // The context is read once during composition and handed on to WireGuardSection along with the
    // launcher below.
    val context = LocalContext.current
    // The result callback calls onWireGuardStart only when the launched activity returns
    // RESULT_OK; a cancelled or refused result ends the flow silently. The launcher goes into
    // WireGuardSection, so anything that section launches routes its outcome back here.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            if (result.resultCode == Activity.RESULT_OK) onWireGuardStart()
        },
    )
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Status-bar insets are applied to the outer column, so both the header and the scrolling
        // content start below the system bar.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            // The header row lies outside the scrolling column, so the title and the Done button
            // stay in place while the sections scroll.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Настройки", style = MaterialTheme.typography.titleLarge, color = appleLabel)
                // The weighted spacer takes all the free width, which pushes the Done button to
                // the right edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Готово") }
            }

            // Scrolling is applied before the horizontal padding, so the padding stays inside the
            // scrolled content; spacedBy puts 24 dp between consecutive sections.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Section(title = "Уровень приватности") {
                    PrivacyLevelOptions(ui, onLevelChange)
                }

                Section(title = "Поисковик") {
                    SearchEngineOptions(ui, onEngineChange)
                }

                Section(title = "Tor (через Orbot)") {
                    TorStatusRows(torState, isOrbotInstalled, onInstallOrbot, onTorStop, onTorStart)
                }

                Section(title = "WireGuard") {
                    WireGuardSection(
                        wireGuardState, ui, onWireGuardConfigChange, context, onWireGuardStart,
                        vpnPermissionLauncher, onWireGuardStop,
                    )
                }

                Section(title = "Режим рендера") {
                    DesktopUaSection(ui, onToggleDesktopUa)
                }

                Section(title = "Статус сессии") {
                    SessionInfoSection(isNative, fingerprintSummary, sessionId)
                }

                Section(title = "О браузере") {
                    // trimIndent drops the blank first and last lines of the raw string, so the
                    // text starts at the heading and ends at the final sentence.
                    AppleMarkdownText(
                        """
**Надежда v3 (Android)** — приватный мобильный браузер на каждый день.

Активная защита без прокси и VPN в Android-версии:

- **Стабильный fingerprint процесса** — Android/WebView не даёт двум окнам одного приложения получить разные UA/plugins/платформу; browser не обещает per-tab fingerprint, который движок не умеет стабильно держать.
- **Защита от canvas-fingerprinting** — инъекция в каждый кадр страницы.
- **Blob-URL изоляция** — лимит `blob:`-ссылок в Android WebView невелик, поэтому per-tab Blob-изоляция есть в iOS и недоступна на Android.
- **Decoy-запросы и ротация exit-нод** — по уровню приватности.

_Честное ограничение на Android:_ `addWebMessageListener`, `onRenderProcessGone` и внутренние ключи Password Manager могут отсутствовать на некоторых версиях WebView. Fingerprint остаётся стабильным, но не персональным x.com/VK/Telegram.
""".trimIndent()
                    )
                }

                // This bottom spacer is added to the 24 dp section spacing, which leaves a gap
                // under the last card when the page is scrolled to the end.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Each privacy level maps to a fixed subtitle. Because this when is used as an expression and has
 * no else branch, the compiler requires a case for every PrivacyLevel, so adding a level means
 * adding its subtitle here.
 */
internal fun levelSubtitle(level: PrivacyLevel): String = when (level) {
    PrivacyLevel.SPEED -> "Минимум защит. Только блокировка трекеров."
    PrivacyLevel.BALANCED -> "Fingerprint + canvas + 2 decoy-запроса."
    PrivacyLevel.PRIVATE -> "Полная защита + 4 decoy + ротация exit-нод."
    PrivacyLevel.PARANOID -> "Агрессивный шум + 8 decoy + Tor."
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The caption and its card sit 6 dp apart, and the caption has a further 4 dp of bottom
    // padding.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Locale.ROOT keeps the uppercasing of the caption independent of the device locale's
        // special case rules.
        Text(
            title.uppercase(Locale.ROOT),
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = appleLabel2,
            style = MaterialTheme.typography.labelMedium,
        )
        // contentColor sets the default colour for content placed in the card, and the 14 dp
        // rounded shape clips the rows to the card's corners.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = appleSurface,
            contentColor = appleLabel,
        ) {
            // The slot runs inside a plain Column, so rows stack with no spacing of their own and
            // each row supplies its own padding.
            Column { content() }
        }
    }
}

@Composable
internal fun OptionRow(
    title: String,
    subtitle: String? = null,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row is the touch target, not just the
    // text.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text column fills the row, which pins the check icon to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = appleLabel, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Text(subtitle, color = appleLabel2, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Only the selected option shows a check, and the icon has no content description, so the
        // row's texts alone describe it to accessibility services.
        if (selected) {
            Icon(Icons.Rounded.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
internal fun ActionRow(title: String, subtitle: String?, onClick: () -> Unit) {
    // Unlike OptionRow, this row has no trailing indicator and draws its title in the primary
    // colour, which sets it apart as a tappable action.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            // A null subtitle leaves a single-line row.
            if (subtitle != null) {
                Text(subtitle, color = appleLabel2, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
internal fun InfoRow(title: String, value: String, valueColor: Color? = null) {
    // This row has no click handler and uses 10 dp of vertical padding instead of 12, so it reads
    // as a display-only line.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = appleLabel, style = MaterialTheme.typography.titleMedium)
        // The spacer takes the free width, which keeps the title at the start and pushes the value
        // to the end.
        Spacer(Modifier.weight(1f))
        // With no explicit colour the value falls back to the secondary label colour; a status row
        // passes appleGreen or appleRed instead.
        Text(value, color = valueColor ?: appleLabel2, style = MaterialTheme.typography.bodyMedium)
    }
}
