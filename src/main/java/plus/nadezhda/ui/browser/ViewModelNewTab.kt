/*
 * Exposes newTab on the given view model as a function with no arguments.
 */
package plus.nadezhda.ui.browser

private class ViewModelNewTab(private val receiver: BrowserViewModel) : () -> Unit {
    override fun invoke() { receiver.newTab() }
}
