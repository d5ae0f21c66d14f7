package plus.nadezhda.core

/**
 * JNI face of the native privacy core. The library is not part of this build: when it can't be
 * loaded [isNative] is false and every session runs on [KotlinFallbackCore].
 */
object NadezhdaCore {

    val isNative: Boolean = runCatching { System.loadLibrary("nadezhda_core") }.isSuccess

    external fun nativeSessionNew(sessionId: String, level: Byte, engine: Byte): Long

    external fun nativeUserAgent(handle: Long): String

    external fun nativeAcceptLanguage(handle: Long): String

    external fun nativeInjectedJs(handle: Long): String

    external fun nativeScheduleSearch(handle: Long, query: String): String

    external fun nativeFree(handle: Long)
}
