/*
 * Checks what AppLauncher.screen shows when the app is opened with a file. A valid exchange file
 * shows the document heading with a found count of 0 of 3, and three arbitrary bytes show the
 * refusal text and nothing of the document. screen returns lines, which are joined here so one
 * substring check can cover neighbouring lines.
 */
package ru.obrotec.tsd

import android.net.Uri
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Writes the bytes to a cache file with an xlsx name and returns a file Uri to it.
     */
    private fun file(bytes: ByteArray) = Uri.fromFile(File(Fixtures.context.cacheDir, "Ведомость.xlsx").apply { writeBytes(bytes) })

    @Test
    fun openedWithADocumentFileShowsIt() {
        val screen = AppLauncher.screen(file(Fixtures.documentFile())).joinToString("\n")
        assertTrue(screen, "№ 42 от 2026-12-01\nИнвентаризация склада\nНайдено 0 из 3" in screen)
    }

    @Test
    fun openedWithABrokenFileShowsTheRefusalAndNoDocument() {
        val screen = AppLauncher.screen(file(byteArrayOf(1, 2, 3))).joinToString("\n")
        assertTrue(screen, "Ведомость XLSX содержит неполные или несовместимые данные" in screen)
        assertFalse(screen, "Инвентаризация склада" in screen)
    }
}
