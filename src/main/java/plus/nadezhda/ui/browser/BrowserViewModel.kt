package plus.nadezhda.ui.browser

import android.app.Application
import android.util.Patterns
import android.webkit.URLUtil
import androidx.lifecycle.AndroidViewModel
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.PrivacySession
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.net.TorController
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardController
import plus.nadezhda.net.WireGuardState

/**
 * UI state and session lifecycle for the privacy browser.
 *
 * The [PrivacySession] is re-keyed only when the user explicitly changes the
 * privacy level or search engine — see [rotateSession].
 */
class BrowserViewModel(app: Application) : AndroidViewModel(app) {

    @Volatile
    var session: PrivacySession = PrivacySession.create()
        private set

    // The session retired by the last rotation.  It is closed on the next
    // rotation, or in onCleared() if the VM is destroyed first.
    private var pendingClose: PrivacySession? = null

    private val _ui = MutableStateFlow(BrowserUiState())
    val ui: StateFlow<BrowserUiState> = _ui.asStateFlow()

    // Live Tor state.
    val torState: StateFlow<TorState> = TorController.state
    fun requestTorStart() = TorController.requestStart(getApplication())
    fun stopTor() = TorController.stop(getApplication())
    fun openOrbotInstall() = TorController.openInstallPage(getApplication())
    fun isOrbotInstalled(): Boolean = TorController.isOrbotInstalled(getApplication())

    // WireGuard.
    val wireGuardController = WireGuardController(app.applicationContext)
    val wireGuardState: StateFlow<WireGuardState> = wireGuardController.state
    fun onWireGuardConfigChange(text: String) {
        _ui.value = _ui.value.copy(wireGuardConfigText = text)
    }
    fun startWireGuard() {
        wireGuardController.start(_ui.value.wireGuardConfigText)
    }
    fun stopWireGuard() = wireGuardController.stop()

    // ---- URL bar ------------------------------------------------------------

    fun onAddressChange(text: String) {
        _ui.value = _ui.value.copy(addressText = text)
    }

    /**
     * Resolves the address bar input into a primary URL to load plus a query
     * schedule to dispatch in the background.
     */
    fun onAddressSubmit(): NavigateCommand {
        val raw = _ui.value.addressText.trim()
        val nav = resolveInput(raw)
        // BrowserWebView never loads about:blank, so no page event would end its loading state.
        updateActiveTab {
            it.copy(url = nav.url, loading = nav.url != "about:blank", progress = 5)
        }
        // scheduleVersion is bumped on every submit. Two submits that produce an equal schedule
        // then still make a distinct state, which StateFlow would otherwise drop as a duplicate.
        _ui.value = _ui.value.copy(
            lastSchedule = nav.schedule,
            scheduleVersion = _ui.value.scheduleVersion + 1,
        )
        return nav
    }

    // ---- Tabs ---------------------------------------------------------------

    /** Page started loading — record the URL immediately. */
    fun onPageStarted(url: String) {
        updateActiveTab {
            it.copy(url = url, loading = true, progress = 10)
        }
    }

    /** Intermediate progress from the WebView progress hook. */
    fun onProgress(progress: Int) {
        updateActiveTab {
            it.copy(
                loading = progress < 100,
                progress = progress,
            )
        }
    }

    fun onPageFinished(url: String, title: String) {
        updateActiveTab {
            it.copy(
                url = url,
                title = title.ifBlank { it.title },
                loading = false,
                progress = 100,
            )
        }
        // about:blank and blank URLs are never written back into the address bar, so a half-typed
        // entry survives loading an empty page.
        if (url.isNotBlank() && url != "about:blank") {
            _ui.value = _ui.value.copy(addressText = url)
        }
    }

    fun onNetworkError(message: String) {
        updateActiveTab {
            it.copy(loading = false, error = message)
        }
        _ui.value = _ui.value.copy(snackbar = message)
    }

    fun onNavStateChanged(canBack: Boolean, canForward: Boolean) {
        updateActiveTab {
            it.copy(canGoBack = canBack, canGoForward = canForward)
        }
    }

    fun dismissSnackbar() {
        _ui.value = _ui.value.copy(snackbar = null)
    }

    fun openOverview() {
        _ui.value = _ui.value.copy(isOverviewOpen = true)
    }

    fun closeOverview() {
        _ui.value = _ui.value.copy(isOverviewOpen = false)
    }

    fun openSettings() {
        _ui.value = _ui.value.copy(isSettingsOpen = true)
    }

    fun closeSettings() {
        _ui.value = _ui.value.copy(isSettingsOpen = false)
    }

    fun toggleDesktopUa() {
        _ui.value = _ui.value.copy(desktopUa = !_ui.value.desktopUa)
    }

    /** Open a fresh tab.  If the URL bar already had a half-typed query,
     *  it is *not* carried over — a new tab is a clean slate. */
    fun newTab() {
        val s = _ui.value
        _ui.value = s.copy(
            tabs = s.tabs + Tab(),
            activeTabIndex = s.tabs.size,
            addressText = "",
            isOverviewOpen = false,
        )
    }

    /** Open [url] as a *new* tab and select it.  Leaves the current tab
     *  untouched; the new tab starts in the loading state. */
    fun openInNewTab(url: String) {
        val t = Tab(url = url, loading = true, progress = 5)
        val s = _ui.value
        _ui.value = s.copy(
            tabs = s.tabs + t,
            activeTabIndex = s.tabs.size,
            addressText = url,
        )
    }

    fun selectTab(index: Int) {
        // An out-of-range index is clamped rather than rejected, e.g. index 7 with 3 tabs selects
        // tab 2.
        val clamped = index.coerceIn(0, _ui.value.tabs.lastIndex)
        val s = _ui.value
        // A fresh (not-yet-navigated) tab has url "about:blank"; showing
        // that in the bar would be confusing.  Show blank instead.
        val urlToShow = s.tabs[clamped].url.takeUnless { it == "about:blank" }
        _ui.value = s.copy(
            activeTabIndex = clamped,
            addressText = urlToShow ?: "",
            isOverviewOpen = false,
        )
    }

    /**
     * Closes the tab at [index].  Returns the [Tab.id] of the closed tab
     * (or null if it didn't exist).  Closing the last tab replaces it with
     * a fresh blank one.
     */
    fun closeTab(index: Int): String? {
        val s = _ui.value
        val closedId = s.tabs.getOrNull(index)?.id
        // With one tab or none, the list is reset to a single fresh tab. closedId is null here if
        // index did not point at a tab.
        if (s.tabs.size <= 1) {
            _ui.value = s.copy(tabs = listOf(Tab()), activeTabIndex = 0, addressText = "")
            return closedId
        }
        // index must be valid here. removeAt throws for an out-of-range index once there are two
        // or more tabs.
        val list = s.tabs.toMutableList().also { it.removeAt(index) }
        // A tab closed before the active one shifts it down by one, so the same tab stays selected;
        // otherwise only clamps, e.g. 3 tabs with active 2, close 2: list size 2, active becomes 1.
        val newActive = (if (index < s.activeTabIndex) s.activeTabIndex - 1 else s.activeTabIndex)
            .coerceAtMost(list.lastIndex)
        // Closing the active tab shows another one, whose URL goes into the bar as selectTab puts it.
        val addressText = if (index != s.activeTabIndex) s.addressText
            else list[newActive].url.takeUnless { it == "about:blank" } ?: ""
        _ui.value = s.copy(tabs = list, activeTabIndex = newActive, addressText = addressText)
        return closedId
    }

    // ---- Settings -----------------------------------------------------------

    fun setPrivacyLevel(level: PrivacyLevel) {
        // An unchanged level returns early, so re-selecting the current value does not re-key the
        // session.
        if (level == _ui.value.privacyLevel) return
        // The session is rotated before the state changes, using the engine that is current at
        // that moment.
        rotateSession(level, _ui.value.engine)
        _ui.value = _ui.value.copy(privacyLevel = level)
    }

    fun setEngine(engine: SearchEngine) {
        if (engine == _ui.value.engine) return
        // The new engine is passed explicitly because _ui still holds the old one until the next
        // line.
        rotateSession(_ui.value.privacyLevel, engine)
        _ui.value = _ui.value.copy(engine = engine)
    }

    override fun onCleared() {
        super.onCleared()
        // Close both the current session and the one retired by the last rotation.
        runCatching { session.close() }
        runCatching { pendingClose?.close() }
    }

    // ---- Internals ----------------------------------------------------------

    /**
     * Closes the session retired by the previous rotation, retires the
     * current one and replaces it with a fresh session for [level] and
     * [engine].
     */
    @Synchronized
    private fun rotateSession(level: PrivacyLevel, engine: SearchEngine) {
        // The retired session stays open for one rotation after it is replaced. Anything still
        // holding it, such as a decoy dispatch, keeps a live session until the next rotation or
        // onCleared.
        runCatching { pendingClose?.close() }
        pendingClose = session
        session = PrivacySession.create(level, engine)
    }

    /** Apply [transform] to the currently active tab and broadcast. */
    private fun updateActiveTab(transform: (Tab) -> Tab) {
        val s = _ui.value
        if (s.tabs.isEmpty()) return
        // The clamp keeps a stale activeTabIndex from throwing. The isEmpty check above is needed
        // because coerceIn(0, -1) would throw.
        val idx = s.activeTabIndex.coerceIn(0, s.tabs.lastIndex)
        val tabs = s.tabs.toMutableList()
        tabs[idx] = transform(tabs[idx])
        _ui.value = s.copy(tabs = tabs)
    }

    /**
     * Bare words and phrases go to the privacy session's search engine,
     * structured URLs go straight to the network.
     */
    private fun resolveInput(input: String): NavigateCommand {
        // Empty input resolves to about:blank with no queries scheduled.
        if (input.isEmpty()) return NavigateCommand("about:blank", emptyList())
        // "example.com" and "localhost:8080" count as URLs. "foo bar" (has a space) and "foo."
        // (trailing dot, not localhost) become searches.
        val looksLikeUrl = input.contains("://") ||
            input.startsWith("about:") ||
            (input.startsWith("[") && input.endsWith("]")) ||
            (!input.contains(" ") && (
                if (input.contains(".") && !input.endsWith(".")) {
                    URLUtil.isValidUrl("https://$input") || Patterns.WEB_URL.matcher(input).matches() ||
                        Regex("""[\p{L}\p{N}\-\.]+(:\d+)?(/.*)?""").matches(input)
                } else {
                    input == "localhost" || input.startsWith("localhost:")
                }
                ))
        if (looksLikeUrl) {
            // Input that already has a scheme is kept as typed. Everything else is assumed to be
            // https.
            val withScheme = if (input.contains("://")) input else "https://$input"
            return NavigateCommand(withScheme, emptyList())
        }
        // Free-text input becomes a search query.
        val schedule = session.scheduleSearch(input)
        // The loaded query is the schedule's real entry, which may differ from the typed text. The
        // typed text is used only if no entry is marked real.
        val real = schedule.firstOrNull { it.isReal }
        val query = real?.query ?: input
        val base = _ui.value.engine.baseUrl + urlEncode(query)
        return NavigateCommand(base, schedule)
    }

    /**
     * URLEncoder form-encodes a space as "+", so it is rewritten to "%20", e.g. "a b" becomes
     * "a%20b". A literal "+" is already "%2B" and is left untouched.
     */
    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
