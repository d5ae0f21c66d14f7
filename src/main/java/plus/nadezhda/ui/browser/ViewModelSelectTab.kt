/*
 * Passes each integer tab index, unchanged, to the view model's selectTab.
 */
package plus.nadezhda.ui.browser

private class ViewModelSelectTab(private val receiver: BrowserViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) { receiver.selectTab(index) }
}
