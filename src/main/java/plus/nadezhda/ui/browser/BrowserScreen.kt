/*
 * Draws the browser's main screen from the BrowserViewModel's ui state and sends every user action
 * back to model methods, so the screen keeps almost no state of its own. The one local piece is a
 * map from tab id to that tab's live WebView, which BrowserWebView receives and which the back
 * handler and bottom bar read to move through history on the real view. After each direct goBack
 * or goForward the model is told the new navigation flags, because it does not observe the WebView
 * itself. Two launched effects react to state: one sends decoy queries from the last page's
 * schedule, the other shows and then clears a snackbar message. The tab overview and settings are
 * drawn as full-screen overlays over the main column when their flags are set.
 */
package plus.nadezhda.ui.browser

import android.content.Intent
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Tab
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plus.nadezhda.tracker.TrackerBlocker
import plus.nadezhda.ui.settings.SettingsScreen
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleSurface
import plus.nadezhda.ui.theme.appleSurface2

/** Главный экран: адресная строка, прогресс, нижняя навигационная панель,
 *  обзор вкладок. */
@Composable
fun BrowserScreen(model: BrowserViewModel = viewModel()) {
    // Because ui is a delegated local, every lambda below that mentions it reads the state current
    // when the lambda runs, so the back handler and bar callbacks always act on the tab that is
    // active at that moment.
    val ui by model.ui.collectAsState()
    // Реальные WebView открытых сейчас вкладок, чтобы навигация/назад работали на них.
    val webViewByTab = remember { mutableStateMapOf<String, WebView>() }
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // This scope belongs to the composition rather than to a single effect, so work launched in it
    // outlives a restart of the snackbar effect.
    val scope = rememberCoroutineScope()

    // Фоновые «отвлекающие» запросы от последней загрузки страницы.
    LaunchedEffect(ui.scheduleVersion) {
        // The effect is keyed on scheduleVersion, so each new schedule cancels any delays still
        // pending from the previous one and starts over.
        val last = ui.lastSchedule
        if (last.isEmpty()) return@LaunchedEffect
        // Real queries are skipped and only the decoys are sent, one after another. Each delay
        // counts from the previous dispatch, not from the page load: delays of 300 and 500 ms send
        // at 300 ms and 800 ms.
        for (query in last.filter { !it.isReal }) {
            delay(query.delayMs)
            DecoyDispatcher.dispatch(context, query, model.session)
        }
    }

    // Снэкбар-сообщение.
    LaunchedEffect(ui.snackbar) {
        // A null message means nothing to show.
        val msg = ui.snackbar ?: return@LaunchedEffect
        // The snackbar runs in the outer scope because dismissSnackbar on the next line changes
        // the effect's key. That restarts this effect, which would cancel showSnackbar at once if
        // it ran here.
        scope.launch { snackbarHostState.showSnackbar(msg) }
        // Clearing the message straight away means the same text sent twice in a row still changes
        // the key from null and is shown again.
        model.dismissSnackbar()
    }

    // Системная «назад» — назад по истории вкладки, затем закрыть вкладку,
    // а у последней вкладки — открыть обзор вкладок.
    BackHandler(enabled = true) {
        // The order matters: an open settings sheet or overview closes first. Then go back in the
        // tab's history, then close the tab, and with only one tab left open the overview instead
        // of leaving the screen.
        val wv = webViewByTab[ui.activeTab.id]
        if (ui.isSettingsOpen) {
            model.closeSettings()
        } else if (ui.isOverviewOpen) {
            model.closeOverview()
        } else if (wv != null && wv.canGoBack()) {
            wv.goBack()
            // The model only learns the new back and forward flags from this call.
            model.onNavStateChanged(wv.canGoBack(), wv.canGoForward())
        } else if (ui.tabs.size > 1) {
            // A non-null result from closeTab is passed with the map to destroyTab.
            model.closeTab(ui.activeTabIndex)?.let { destroyTab(webViewByTab, it) }
        } else {
            model.openOverview()
        }
    }

    // The column and the overlays share this Surface. Overlays declared later are drawn on top of
    // the main content.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars),
        ) {
            // Адресная строка и кнопки вкладок и настроек.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the address bar all the width that the two fixed 40 dp buttons
                // and spacers leave.
                AddressBar(
                    text = ui.addressText,
                    loading = ui.activeTab.loading,
                    onTextChange = model::onAddressChange,
                    onSubmit = model::onAddressSubmit,
                    onClear = { model.onAddressChange("") },
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                // The badge carries the tab count, but IconSquareButton only draws it when there
                // is more than one tab.
                IconSquareButton(Icons.Rounded.Tab, model::openOverview, badge = ui.tabs.size)
                Spacer(Modifier.width(6.dp))
                IconSquareButton(Icons.Rounded.Settings, model::openSettings)
            }

            // Тонкий индикатор загрузки страницы — прямо под адресной строкой, не
            // перекрывая контент.
            if (ui.activeTab.loading) {
                // Progress arrives in the range 0 to 100 and is scaled to the indicator's 0 to 1,
                // so 45 becomes 0.45. The transparent track and empty stop indicator leave only a
                // thin 2 dp line, and the bar disappears once loading stops.
                LinearProgressIndicator(
                    progress = { ui.activeTab.progress / 100f },
                    modifier = Modifier.fillMaxWidth().height(2.dp),
                    trackColor = Color.Transparent,
                    drawStopIndicator = {},
                )
            }

            // Содержимое активной вкладки и значок блокировок.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Only the active tab's WebView is shown. The tab id and the shared map let the
                // back handler and the bottom bar find this same view again.
                BrowserWebView(
                    url = ui.activeTab.url,
                    session = model.session,
                    webViewByTab = webViewByTab,
                    tabId = ui.activeTab.id,
                    onPageStarted = model::onPageStarted,
                    onProgress = model::onProgress,
                    onPageFinished = { u, t ->
                        model.onPageFinished(u, t)
                        // The WebView's history flags reach the model after every finished page.
                        webViewByTab[ui.activeTab.id]?.let { model.onNavStateChanged(it.canGoBack(), it.canGoForward()) }
                    },
                    onOpenedNewWindow = model::openInNewTab,
                    onNetworkError = model::onNetworkError,
                    desktopUa = ui.desktopUa,
                    modifier = Modifier.fillMaxSize(),
                )

                // Значок заблокированных запросов — плавающий бейдж над контентом.
                if (TrackerBlocker.blockedCount > 0) {
                    // The count is read straight from TrackerBlocker, not from ui. When it is zero
                    // the badge is not drawn.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(12.dp),
                        shape = RoundedCornerShape(16.dp),
                        color = appleSurface.copy(alpha = 0.85f),
                        contentColor = appleLabel,
                        tonalElevation = 8.dp,
                    ) {
                        TrackerBadgeContent()
                    }
                }
            }

            // Нижняя навигационная панель: назад, вперёд,
            // обновить, поделиться.
            BottomNavBar(
                canGoBack = ui.activeTab.canGoBack,
                canGoForward = ui.activeTab.canGoForward,
                onBack = { webViewByTab[ui.activeTab.id]?.takeIf { it.canGoBack() }?.apply {
                    // takeIf leaves out the call when the WebView cannot go back, and a null map
                    // entry does the same, so the model is only updated after a real move.
                    goBack(); model.onNavStateChanged(canGoBack(), canGoForward())
                } },
                onForward = { webViewByTab[ui.activeTab.id]?.takeIf { it.canGoForward() }?.apply {
                    // This mirrors the back action: it only moves forward and updates the model
                    // when forward history exists.
                    goForward(); model.onNavStateChanged(canGoBack(), canGoForward())
                } },
                onRefresh = { webViewByTab[ui.activeTab.id]?.reload() },
                onShare = {
                    val url = ui.activeTab.url
                    if (url.isNotBlank() && url != "about:blank") {
                        // Sharing is skipped for a blank URL or about:blank, so the button does
                        // nothing on an empty tab.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, url)
                        }
                        // runCatching drops any exception thrown while starting the chooser, so a
                        // failed share leaves the screen as it was.
                        runCatching { context.startActivity(Intent.createChooser(send, "Поделиться ссылкой")) }
                    }
                },
            )

            // Снэкбары (сообщения).
            SnackbarHost(hostState = snackbarHostState)
        }

        // ── Full-screen overlays ──────────────────────────────────────────
        if (ui.isOverviewOpen) {
            // Indexes from the overview go straight to selectTab and closeTab. Closing here goes
            // through the same destroyTab path as the back handler.
            TabOverview(
                tabs = ui.tabs,
                activeIndex = ui.activeTabIndex,
                onSelect = model::selectTab,
                onClose = { index -> model.closeTab(index)?.let { destroyTab(webViewByTab, it) } },
                onNewTab = model::newTab,
                onDismiss = model::closeOverview,
            )
        }
        // Settings comes after the overview, so it is drawn above it if both flags are set.
        if (ui.isSettingsOpen) {
            // The Tor and WireGuard states are collected only while settings is open.
            val torState by model.torState.collectAsState()
            val wgState by model.wireGuardState.collectAsState()
            SettingsScreen(
                ui = ui,
                isNative = model.session.isNative,
                fingerprintSummary = model.session.fingerprintSummary,
                sessionId = model.session.sessionId,
                torState = torState,
                wireGuardState = wgState,
                isOrbotInstalled = model.isOrbotInstalled(),
                onLevelChange = model::setPrivacyLevel,
                onEngineChange = model::setEngine,
                onToggleDesktopUa = model::toggleDesktopUa,
                onDismiss = model::closeSettings,
                onTorStart = model::requestTorStart,
                onTorStop = model::stopTor,
                onInstallOrbot = model::openOrbotInstall,
                onWireGuardConfigChange = model::onWireGuardConfigChange,
                onWireGuardStart = model::startWireGuard,
                onWireGuardStop = model::stopWireGuard,
            )
        }
    }
}

/** Нижняя панель навигации: назад, вперёд, обновить, поделиться. */
@Composable
private fun BottomNavBar(
    canGoBack: Boolean,
    canGoForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onRefresh: () -> Unit,
    onShare: () -> Unit,
) {
    // The navigation bar inset is applied inside the background, so the surface colour runs under
    // the system bar while the icons stay above it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(appleSurface)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back and forward follow the tab's flags. Refresh and share are always enabled.
        NavIcon(Icons.AutoMirrored.Rounded.ArrowBack, canGoBack, onBack)
        NavIcon(Icons.AutoMirrored.Rounded.ArrowForward, canGoForward, onForward)
        NavIcon(Icons.Rounded.Refresh, true, onRefresh)
        NavIcon(Icons.Rounded.Share, true, onShare)
    }
}

@Composable
private fun NavIcon(vector: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    // A disabled icon is drawn at a quarter of the label's alpha and gets no clickable modifier,
    // so taps on it do nothing.
    val tint = if (enabled) appleLabel else appleLabel.copy(alpha = 0.25f)
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, null, modifier = Modifier.size(22.dp), tint = tint)
    }
}

/**
 * Square toolbar button. A badge is drawn in the bottom-end corner only when it is present and
 * greater than 1.
 */
@Composable
private fun IconSquareButton(vector: ImageVector, onClick: () -> Unit, badge: Int? = null) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(appleSurface2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(vector, null, modifier = Modifier.size(20.dp), tint = appleLabel)
        if (badge != null && badge > 1) {
            Text(
                badge.toString(), color = appleLabel,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 4.dp, bottom = 2.dp),
            )
        }
    }
}

/** Обзор вкладок — полноэкранный список открытых вкладок. */
@Composable
private fun TabOverview(
    tabs: List<Tab>,
    activeIndex: Int,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onNewTab: () -> Unit,
    onDismiss: () -> Unit,
) {
    // At 0.98 alpha the background almost covers the browser under the overlay.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background.copy(alpha = 0.98f),
    ) {
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            // Шапка — большой заголовок.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Вкладки", color = appleLabel, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Готово") }
            }

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by tab id so each row keeps its identity when tabs close. The
                // position is looked up again from the list and compared with activeIndex to mark
                // the active tab.
                items(tabs, key = { it.id }) { tab ->
                    val index = tabs.indexOf(tab)
                    TabItemContent(tabs, tabs, activeIndex, onSelect, onClose)(this, index)
                }
            }

            // Кнопка «Новая вкладка» внизу.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable { onNewTab() }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Add, null, tint = appleLabel)
                Spacer(Modifier.width(8.dp))
                Text("Новая вкладка", color = appleLabel, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
