package plus.nadezhda.ui.browser

// Default content type for lazy list items: none.
object TabItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null means items carry no content type and share one group for reuse.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
