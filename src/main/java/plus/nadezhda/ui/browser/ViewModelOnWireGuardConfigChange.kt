/*
 * Passes each config string, unchanged, to the view model's onWireGuardConfigChange.
 */
package plus.nadezhda.ui.browser

private class ViewModelOnWireGuardConfigChange(private val receiver: BrowserViewModel) : (String) -> Unit {
    override fun invoke(config: String) { receiver.onWireGuardConfigChange(config) }
}
