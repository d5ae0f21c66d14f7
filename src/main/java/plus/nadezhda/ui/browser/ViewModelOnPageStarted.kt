/*
 * Passes each page URL string, unchanged, to the view model's onPageStarted.
 */
package plus.nadezhda.ui.browser

private class ViewModelOnPageStarted(private val receiver: BrowserViewModel) : (String) -> Unit {
    override fun invoke(url: String) { receiver.onPageStarted(url) }
}
