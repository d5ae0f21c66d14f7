/*
 * Passes each error message string, unchanged, to the view model's onNetworkError.
 */
package plus.nadezhda.ui.browser

private class ViewModelOnNetworkError(private val receiver: BrowserViewModel) : (String) -> Unit {
    override fun invoke(message: String) { receiver.onNetworkError(message) }
}
