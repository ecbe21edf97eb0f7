/*
 * Maps a single consent character to its ConsentState, and any character that no state carries
 * maps to UNINITIALIZED.
 */
package analytics

enum class ConsentState(@JvmField val code: Char) {
    UNINITIALIZED('-'),
    DENIED('0'),
    GRANTED('1')
}

object ConsentCodes {
    @JvmStatic
    fun fromCode(code: Char): ConsentState = ConsentState.values().firstOrNull { it.code == code } ?: ConsentState.UNINITIALIZED
}
