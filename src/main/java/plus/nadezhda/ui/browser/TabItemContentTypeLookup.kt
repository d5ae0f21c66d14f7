/*
 * Turns a per-item content-type function into a per-index lookup over tabs.
 */
package plus.nadezhda.ui.browser

class TabItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val tabs: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(tabs[index])
    }
}
