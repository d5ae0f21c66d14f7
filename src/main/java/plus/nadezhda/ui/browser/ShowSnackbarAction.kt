/*
 * Bundles a snackbar host and a message into an object that a coroutine can call to show that
 * message.
 */
package plus.nadezhda.ui.browser

import androidx.compose.material3.SnackbarHostState

// Suspend-обёртка для SnackbarHostState.showSnackbar(msg).
private class ShowSnackbarAction(
    private val snackbarHostState: SnackbarHostState,
    private val msg: String,
) {
    suspend operator fun invoke() { snackbarHostState.showSnackbar(msg) }
}
