/*
 * Captures a tab index so that the close callback can run with no arguments.
 */
package plus.nadezhda.ui.browser

private class TabCloseAction(
    private val onClose: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() = onClose(idx)
}
