package plus.nadezhda.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запланированный в поток запрос. */
@Serializable
data class ScheduledQuery(
    @SerialName("delay_ms") val delayMs: Long,
    val query: String,
    val engine: String,
    @SerialName("is_real") val isReal: Boolean,
    @SerialName("rotate_exit") val rotateExit: Boolean,
)
