/*
 * Checks the scan input helpers without any device. HidScannerInput turns key presses into codes,
 * ScannerConnectionState decides which device's keys count, and CameraArming with FrameGate
 * decides which camera frames yield a code. Key presses are fed with explicit millisecond times,
 * so the pause rules are checked with exact numbers.
 */
package ru.obrotec.tsd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.obrotec.tsd.scan.HidScannerInput
import ru.obrotec.tsd.scan.ScannerConnectionState
import ru.obrotec.tsd.ui.CameraArming

class ScanInputTest {
    /** Types [text] one key every 10 ms from [start]; returns what its last key gave. */
    private fun HidScannerInput.type(text: String, start: Long = 0) = text.mapIndexed { i, c -> feed(c, start + i * 10L) }.last()

    @Test
    fun enterEndsACodeAndBlankOrControlKeysGiveNothing() {
        val input = HidScannerInput()
        // The tab is dropped and the inner space is kept, and CR ends the code.
        assertEquals("4600 12", input.type("46\t00 12\r"))
        assertNull("LF after CR must not repeat the code", input.feed('\n', 100))
        assertEquals("ABC", input.type("ABC\n", 200))
        // A code made only of spaces gives null instead of an empty code.
        assertNull(input.type("  \r", 300))
    }

    @Test
    fun partialCodeIsDroppedAfterAPauseFocusedTextInputOrOverflow() {
        val input = HidScannerInput(maxLength = 3, idleResetMs = 2000)
        input.type("12")
        // Worked example: "12" arrives at 0 and 10, and '3' at 2010 is exactly 2000 ms after '2',
        // so the code is kept.
        assertEquals("a pause of exactly idleResetMs keeps the code", "123", input.type("3\r", 2010))
        input.type("12", 3000)
        // Here '2' comes at 3010 and '3' at 5011, a gap of 2001 ms, so "12" is dropped and only
        // "3" remains.
        assertEquals("3", input.type("3\r", 5011))
        input.type("12", 6000)
        // A key typed while a text field is focused drops the partial code, so the CR that follows
        // gives nothing.
        assertNull(input.feed('3', 6020, textInputFocused = true))
        assertNull(input.feed('\r', 6030))
        // Four characters exceed maxLength 3, so the whole code is dropped rather than cut short.
        assertNull("a code longer than maxLength is dropped", input.type("1234\r", 7000))
    }

    @Test
    fun onlyTheSelectedConnectedScannerIsAccepted() {
        val state = ScannerConnectionState("hid-a").withDevices(listOf("kbd", "hid-a"))
        assertTrue(state.connected)
        assertTrue(state.accepts("hid-a"))
        assertFalse(state.accepts("kbd"))
        val unplugged = state.withDevices(setOf("kbd"))
        assertEquals("hid-a", unplugged.selectedDescriptor)
        assertFalse(unplugged.connected)
        assertFalse(unplugged.accepts("hid-a"))
        // When no scanner is selected, no device is accepted, even one that is present.
        assertFalse(ScannerConnectionState(null, setOf("kbd")).accepts("kbd"))
    }

    @Test
    fun cameraReadsOnlyAfterAnEmptyFrameAndOnlyNewCodes() {
        val arming = CameraArming()
        val gate = FrameGate()
        // A frame reaches the gate only when arming allows it; otherwise frame returns null
        // without calling accept.
        fun frame(time: Long, vararg codes: String) = codes.toList().takeIf(arming::mayRead)?.let { gate.accept(it, time) }
        assertNull("a code in view when the camera opens is not read", frame(0, "A"))
        assertNull(frame(30))
        // Spaces around a code are trimmed, and one code is returned per frame: A here, B in the
        // next frame.
        assertEquals("A", frame(60, " A ", "B"))
        assertEquals("B", frame(90, "A", "B"))
        // A blank code is ignored, and A and B have stayed in view, so nothing new is returned.
        assertNull(frame(120, "A", "B", " "))
    }

    @Test
    fun aCodeCountsAgainOnlyAfter800msAbsent() {
        val gate = FrameGate()
        gate.accept(listOf("A"), 0)
        gate.accept(emptyList(), 100)
        // A left view at 100 and is back at 899, which is 799 ms away and under 800.
        assertNull("absent 799 ms", gate.accept(listOf("A"), 899))
        gate.accept(emptyList(), 1000)
        // A was absent from 1000 to 1800, exactly 800 ms, so it counts again.
        assertEquals("A", gate.accept(listOf("A"), 1800))
    }
}
