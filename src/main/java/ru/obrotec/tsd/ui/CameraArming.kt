/*
 * Refuses reads until a frame with no codes is seen, then permits every later frame.
 */
package ru.obrotec.tsd.ui

/** Allows reading only after a frame without codes has been seen. */
internal class CameraArming {
    private var armed = false

    fun mayRead(codes: List<String>): Boolean {
        if (armed) return true
        if (codes.isEmpty()) armed = true
        return false
    }
}
