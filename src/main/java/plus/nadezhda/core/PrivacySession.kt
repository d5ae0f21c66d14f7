package plus.nadezhda.core

import java.io.Closeable
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Приватная сессия «Надежды» — фасад над нативным ядром.
 *
 * Описывает идентичность, которую показывает браузер: User-Agent, Accept-Language,
 * инъектируемый JavaScript. Если нативное ядро недоступно, используется
 * Kotlin fallback.
 */
class PrivacySession private constructor(
    val sessionId: String,
    val level: PrivacyLevel,
    val engine: SearchEngine,
    private val nativeHandle: Long,
    private val fallback: KotlinFallbackCore?,
) : Closeable {

    /**
     * The session is native exactly when no fallback was given; create passes null only on the
     * native path.
     */
    val isNative: Boolean get() = fallback == null

    /**
     * Lazy, so each value is read once per session and later reads never call the core again.
     */
    val userAgent: String by lazy {
        if (isNative) NadezhdaCore.nativeUserAgent(nativeHandle) else fallback!!.userAgent
    }

    val acceptLanguage: String by lazy {
        if (isNative) NadezhdaCore.nativeAcceptLanguage(nativeHandle) else fallback!!.acceptLanguage
    }

    /** Скрипт для внедрения в страницы. */
    val injectedJs: String by lazy {
        if (isNative) NadezhdaCore.nativeInjectedJs(nativeHandle) else fallback!!.injectedJs
    }

    /** Краткое описание текущей маскировки. */
    val fingerprintSummary: String by lazy {
        if (isNative) {
            "Rust-ядро · $userAgent"
        } else {
            "Kotlin fallback · ${fallback!!.deviceSummary}"
        }
    }

    /**
     * Планирует запрос пользователя. При ошибке разбора ответа возвращает
     * один реальный запрос без задержки.
     */
    fun scheduleSearch(query: String): List<ScheduledQuery> {
        // Both paths return JSON text, so one decoder handles native and fallback answers alike.
        val json = if (isNative) {
            NadezhdaCore.nativeScheduleSearch(nativeHandle, query)
        } else {
            fallback!!.scheduleSearchJson(query, level, engine)
        }
        // Any decoding failure yields one real query with zero delay and no exit rotation, so the
        // user's search is never lost.
        return runCatching { JSON.decodeFromString<List<ScheduledQuery>>(json) }
            .getOrDefault(listOf(ScheduledQuery(0, query, engine.name, true, false)))
    }

    /**
     * Only the native handle needs freeing; a fallback session holds handle 0 and nothing to
     * release.
     */
    override fun close() {
        if (isNative) NadezhdaCore.nativeFree(nativeHandle)
    }

    companion object {
        /**
         * Unknown keys are ignored so extra fields in the scheduler's JSON do not fail decoding.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Создаёт сессию через нативное ядро, а если оно недоступно —
         * через Kotlin fallback.
         */
        fun create(
            level: PrivacyLevel = PrivacyLevel.PRIVATE,
            engine: SearchEngine = SearchEngine.DUCKDUCKGO,
            sessionId: String = UUID.randomUUID().toString(),
        ): PrivacySession {
            return if (NadezhdaCore.isNative) {
                // Level and engine cross the boundary as their byte codes.
                val handle = NadezhdaCore.nativeSessionNew(sessionId, level.code, engine.code)
                PrivacySession(sessionId, level, engine, handle, null)
            } else {
                PrivacySession(sessionId, level, engine, 0L, KotlinFallbackCore(sessionId))
            }
        }
    }
}
