/*
 * Exposes stopTor on the given view model as a function with no arguments.
 */
package plus.nadezhda.ui.browser

private class ViewModelStopTor(private val receiver: BrowserViewModel) : () -> Unit {
    override fun invoke() { receiver.stopTor() }
}
