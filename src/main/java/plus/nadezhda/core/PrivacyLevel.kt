package plus.nadezhda.core

/**
 * Уровни приватности, от самого быстрого до самого защищённого.
 */
enum class PrivacyLevel(val code: Byte, val displayName: String) {
    /**
     * The code byte is what the native core receives; keep codes stable and unique, like
     * SearchEngine's.
     */
    SPEED(0, "Скорость"),
    BALANCED(1, "Баланс"),
    PRIVATE(2, "Приватность"),
    PARANOID(3, "Паранойя"),
}
