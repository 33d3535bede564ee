/*
 * Picks at most one newly seen barcode per camera frame, and treats a code as gone only after 800
 * time units of continuous absence.
 */
package ru.obrotec.tsd

class FrameGate {
    private val visible = linkedSetOf<String>()
    private val absentSince = mutableMapOf<String, Long>()

    fun accept(codes: List<String>, time: Long): String? {
        val current = codes.map(BarcodeRules::normalize).filter { it.isNotEmpty() }.toSet()
        val gone = visible.filterNot(current::contains)
        gone.forEach { absentSince.putIfAbsent(it, time) }
        // For example, a code absent from 100 and back at 600 is still visible, so it is not
        // returned again.
        visible.removeAll { code -> absentSince[code]?.let { time - it >= 800L } == true }
        val accepted = current.firstOrNull { it !in visible }
        current.forEach(absentSince::remove)
        accepted?.let(visible::add)
        return accepted
    }
}
