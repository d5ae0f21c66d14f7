package plus.nadezhda.ui.browser

import plus.nadezhda.core.ScheduledQuery

/** URL to load plus the query schedule resolved from the address bar input. */
data class NavigateCommand(
    val url: String,
    val schedule: List<ScheduledQuery>,
)
