/*
 * Checks XlsxExchange.readDocument under Robolectric. A workbook built by Fixtures must parse back
 * to the fixture document, assignment and employee name, and damaged variants of it must be
 * refused with a UserProblem.
 */
package ru.obrotec.tsd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obrotec.tsd.Fixtures.DEVICE
import ru.obrotec.tsd.Fixtures.documentFile
import ru.obrotec.tsd.Fixtures.repack

@RunWith(RobolectricTestRunner::class)
class XlsxExchangeTest {
    @Test
    fun documentFileReadsBackTheSameDocument() {
        val parsed = XlsxExchange.readDocument(documentFile(), DEVICE)
        assertEquals(Fixtures.document(), parsed.document)
        assertEquals(Fixtures.assignment(), parsed.assignment)
        assertEquals("Петров П. П.", parsed.employeeName)
    }

    @Test
    fun packagesBreakingARuleAreRefused() {
        val good = documentFile()
        // Each variant breaks one thing in the good package: an extra sheet entry in the workbook,
        // the META marker in A2 replaced by a number, a three-byte image1.png, and the file cut to
        // half its length.
        val broken = listOf(
            repack(good) { it["xl/workbook.xml"] = String(it["xl/workbook.xml"]!!).replace("</sheets>", "<sheet name=\"Лист2\" sheetId=\"2\" r:id=\"rId1\"/></sheets>").toByteArray() },
            repack(good) { it["xl/worksheets/sheet1.xml"] = String(it["xl/worksheets/sheet1.xml"]!!).replaceFirst("<c r=\"A2\" t=\"inlineStr\"><is><t xml:space=\"preserve\">META</t></is></c>", "<c r=\"A2\"><v>5</v></c>").toByteArray() },
            repack(good) { it["xl/media/image1.png"] = byteArrayOf(1, 2, 3) },
            good.copyOf(good.size / 2),
        )
        broken.forEach { bytes ->
            val problem = assertThrows(UserProblem::class.java) { XlsxExchange.readDocument(bytes, DEVICE) }
            assertEquals(true, problem.text.startsWith("Ведомость XLSX содержит неполные"))
        }
    }
}
