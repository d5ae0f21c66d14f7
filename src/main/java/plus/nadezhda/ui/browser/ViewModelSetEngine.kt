/*
 * Passes each chosen SearchEngine value, unchanged, to the view model's setEngine method.
 */
package plus.nadezhda.ui.browser

import plus.nadezhda.core.SearchEngine

private class ViewModelSetEngine(private val receiver: BrowserViewModel) : (SearchEngine) -> Unit {
    override fun invoke(engine: SearchEngine) { receiver.setEngine(engine) }
}
