/*
 * Passes each integer progress value, unchanged, to the view model's onProgress.
 */
package plus.nadezhda.ui.browser

private class ViewModelOnProgress(private val receiver: BrowserViewModel) : (Int) -> Unit {
    override fun invoke(progress: Int) { receiver.onProgress(progress) }
}
