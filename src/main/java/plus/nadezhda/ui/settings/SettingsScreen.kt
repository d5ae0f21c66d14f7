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
import plus.nadezhda.ui.theme.appleSurfaceElevated

/**
 * Stateless settings sheet: every change goes out through a callback and the screen only reflects
 * the state passed in, so a selection shows only after the caller updates ui.
 */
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
    val context = LocalContext.current
    // Starts the tunnel only when the system VPN consent dialog returns RESULT_OK; if the user
    // cancels, nothing happens and no error is shown.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            if (result.resultCode == Activity.RESULT_OK) onWireGuardStart()
        },
    )
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Status-bar insets are applied once to the outer column, so the header row and the
        // scrolling list both sit below the status bar.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Настройки", style = MaterialTheme.typography.titleLarge, color = appleLabel)
                Spacer(Modifier.weight(1f))
                androidx.compose.material3.TextButton(onClick = onDismiss) { Text("Готово") }
            }

            // Only this inner column scrolls; the title row with the "Готово" button stays fixed
            // above it.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Section(title = "Уровень приватности") {
                    // One row per enum constant in declaration order; a new PrivacyLevel appears
                    // here automatically but also needs a branch in levelSubtitle, or the
                    // exhaustive when will not compile.
                    PrivacyLevel.values().forEach { level ->
                        OptionRow(
                            title = level.title,
                            subtitle = levelSubtitle(level),
                            checked = ui.level == level,
                            onClick = { onLevelChange(level) },
                        )
                    }
                }

                Section(title = "Поисковик") {
                    // SearchEngine rows follow enum order, and the check mark marks the single
                    // engine equal to ui.settings.searchEngine.
                    SearchEngine.values().forEach { engine ->
                        OptionRow(
                            title = engine.displayName,
                            checked = ui.settings.searchEngine == engine,
                            onClick = { onEngineChange(engine) },
                        )
                    }
                }

                Section(title = "Tor (через Orbot)") {
                    when {
                        // A running Tor takes priority over the Orbot install check, so the stop
                        // row stays reachable whatever isOrbotInstalled reports.
                        torState.isRunning -> {
                            InfoRow(
                                title = "Статус",
                                value = "Активен · SOCKS5 127.0.0.1:${torState.socksPort}",
                                color = GoodColor,
                            )
                            OptionRow(title = "Остановить Tor", checked = false, onClick = onTorStop)
                        }
                        // Orbot installed but Tor not running gives a start row; with no Orbot the
                        // only action offered is installing it.
                        isOrbotInstalled -> OptionRow(
                            title = "Включить Tor через Orbot",
                            checked = false,
                            onClick = onTorStart,
                        )
                        else -> ActionRow(
                            title = "Установить Orbot",
                            value = "Официальный клиент Tor Project",
                            onClick = onInstallOrbot,
                        )
                    }
                }

                Section(title = "WireGuard") {
                    when {
                        // Order matters: the running state is checked before availability, so an
                        // active tunnel can always be stopped even when isAvailable is false.
                        wireGuardState.isRunning -> OptionRow(
                            title = "Отключить VPN",
                            subtitle = "Активен · ${wireGuardState.endpoint ?: "—"}",
                            checked = false,
                            onClick = onWireGuardStop,
                        )
                        !wireGuardState.isAvailable -> InfoRow(
                            title = "Статус",
                            value = "Нужен Android 12.1+ (API 32)",
                            color = WarnColor,
                        )
                        else -> {
                            // Every keystroke goes straight to onWireGuardConfigChange; the text
                            // is not parsed or checked here, so an empty or malformed config
                            // reaches onWireGuardStart unchanged.
                            androidx.compose.material3.OutlinedTextField(
                                value = ui.settings.wireGuardConfig,
                                onValueChange = onWireGuardConfigChange,
                                label = { Text("Конфигурация wg-quick") },
                                placeholder = {
                                    Text("[Interface]\nPrivateKey = …\n[Peer]\nEndpoint = …")
                                },
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                                singleLine = false,
                                minLines = 8,
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedContainerColor = appleSurfaceElevated,
                                    unfocusedContainerColor = appleSurfaceElevated,
                                    focusedTextColor = appleLabel,
                                    unfocusedTextColor = appleLabel,
                                    focusedBorderColor = appleBlue,
                                    unfocusedBorderColor = appleSeparator,
                                ),
                            )
                            // This branch only renders when isRunning is false, because the first
                            // when arm catches the running case, so the title is always "Включить
                            // VPN" and the check mark never shows here.
                            OptionRow(
                                title = if (wireGuardState.isRunning) "Активен" else "Включить VPN",
                                checked = wireGuardState.isRunning,
                                onClick = {
                                    // Запрос разрешения VPN → старт туннеля, всё в одну кнопку.
                                    val permissionIntent = VpnService.prepare(context)
                                    if (permissionIntent != null) vpnPermissionLauncher.launch(permissionIntent)
                                    else onWireGuardStart()
                                },
                            )
                        }
                    }
                }

                Section(title = "Режим рендера") {
                    OptionRow(
                        title = "User-Agent",
                        subtitle = if (ui.settings.desktopUserAgent) "Настоящий Desktop Chrome" else "Mobile",
                        checked = ui.settings.desktopUserAgent,
                        onClick = onToggleDesktopUa,
                    )
                }

                Section(title = "Статус сессии") {
                    InfoRow(title = "Движок", value = if (isNative) "Нативный (Chromium)" else "Chrome WebView")
                    InfoRow(title = "Fingerprint", value = fingerprintSummary)
                    InfoRow(title = "Идентификатор сессии", value = sessionId)
                }

                Section(title = "О браузере") {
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

                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Must list every PrivacyLevel; the decoy counts here (2, 4, 8) are display text only and are not
 * read from the level itself.
 */
private fun levelSubtitle(level: PrivacyLevel): String = when (level) {
    PrivacyLevel.SPEED -> "Минимум защит. Только блокировка трекеров."
    PrivacyLevel.BALANCED -> "Fingerprint + canvas + 2 decoy-запроса."
    PrivacyLevel.PRIVATE -> "Полная защита + 4 decoy + ротация exit-нод."
    PrivacyLevel.PARANOID -> "Агрессивный шум + 8 decoy + Tor."
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title.uppercase(Locale.ROOT),
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = appleLabel2,
            style = MaterialTheme.typography.labelMedium,
        )
        // Groups rows into one rounded card; contentColor sets the default text and icon colour
        // for rows that do not set their own.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = appleSurface,
            contentColor = appleLabel,
        ) {
            Column { content() }
        }
    }
}

@Composable
private fun OptionRow(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = appleLabel, style = MaterialTheme.typography.titleMedium)
            if (subtitle != null) {
                Text(subtitle, color = appleLabel2, style = MaterialTheme.typography.labelMedium)
            }
        }
        // No check mark is drawn for false, and there is no empty slot either, so checked and
        // unchecked rows have the same text width.
        if (checked) {
            // contentDescription is null because the selected state is only shown visually.
            Icon(Icons.Rounded.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun ActionRow(title: String, value: String?, onClick: () -> Unit) {
    // Unlike OptionRow this row never shows a check mark; the title uses the primary colour to
    // mark it as an action.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            // A null value leaves a single-line row.
            if (value != null) {
                Text(value, color = appleLabel2, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun InfoRow(title: String, value: String, color: Color? = null) {
    // Not clickable; the value is pushed to the right edge by the weighted spacer.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = appleLabel, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.weight(1f))
        // With no explicit colour the value falls back to the secondary label colour; a status row
        // passes GoodColor or WarnColor instead.
        Text(value, color = color ?: appleLabel2, style = MaterialTheme.typography.bodyMedium)
    }
}
