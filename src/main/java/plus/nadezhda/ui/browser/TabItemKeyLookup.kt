/*
 * Turns a per-item key function into a per-index key lookup over tabs.
 */
package plus.nadezhda.ui.browser

class TabItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val tabs: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(tabs[index])
    }
}
