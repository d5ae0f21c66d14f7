/*
 * Captures a tab index so that the select callback can run with no arguments.
 */
package plus.nadezhda.ui.browser

private class TabSelectAction(
    private val onSelect: (Int) -> Unit,
    private val idx: Int,
) : () -> Unit {
    override fun invoke() = onSelect(idx)
}
