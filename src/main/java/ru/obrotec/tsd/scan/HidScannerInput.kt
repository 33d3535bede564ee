/*
 * Collects printable characters from a keyboard-wedge scanner and returns them as one code when CR
 * or LF arrives, with blank results yielding null.
 */
package ru.obrotec.tsd.scan

/** Parses keyboard-wedge scanners that report a code followed by Enter. */
internal class HidScannerInput(
    private val maxLength: Int = 1024,
    private val idleResetMs: Long = 2000,
) {
    private val buffer = StringBuilder()
    private var lastAt: Long? = null

    fun reset() {
        buffer.clear()
        lastAt = null
    }

    fun feed(c: Char, timeMs: Long, textInputFocused: Boolean = false): String? {
        if (textInputFocused) {
            reset()
            return null
        }
        val previous = lastAt
        // A gap longer than idleResetMs drops the stale partial code before this character is
        // handled, for example a key 2500 ms after the last one with the 2000 default.
        if (previous != null && timeMs - previous > idleResetMs) buffer.clear()
        lastAt = timeMs
        return when (c) {
            '\n', '\r' -> buffer.toString().also { buffer.clear() }.takeIf { it.isNotBlank() }
            else -> {
                if (c.isISOControl()) null else {
                    if (buffer.length >= maxLength) reset() else buffer.append(c)
                    null
                }
            }
        }
    }
}
