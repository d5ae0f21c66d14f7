package plus.nadezhda.ui.browser

// Function wrappers that forward to BrowserViewModel methods.
private class ViewModelOnAddressChange(private val receiver: BrowserViewModel) : (String) -> Unit {
    /**
     * The address string is forwarded unchanged; this wrapper does no validation or trimming.
     */
    override fun invoke(address: String) { receiver.onAddressChange(address) }
}
