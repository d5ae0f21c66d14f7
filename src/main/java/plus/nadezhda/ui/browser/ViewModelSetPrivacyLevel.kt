/*
 * Passes each chosen PrivacyLevel value, unchanged, to the view model's setPrivacyLevel, with one
 * call per invoke.
 */
package plus.nadezhda.ui.browser

import plus.nadezhda.core.PrivacyLevel

private class ViewModelSetPrivacyLevel(private val receiver: BrowserViewModel) : (PrivacyLevel) -> Unit {
    override fun invoke(level: PrivacyLevel) { receiver.setPrivacyLevel(level) }
}
