/*
 * Validates a worksheet XML stream event by event and collects the first 17 columns of each
 * non-empty row, passing each row to consumer or appending it to rows when consumer is null. Cell
 * text comes from inline strings, literal values, or shared-string indexes resolved by sharedValue
 * with the shared keys, offsets and file. The per-row state (cells, addresses) is reset at each
 * row start, and col stays -1 outside a cell. totalText is held by reference, so its byte count
 * can be shared beyond this handler and is capped. The sheet must hold exactly one sheetData, with
 * rows starting at 1 and strictly ascending.
 */
package ru.obrotec.tsd

import java.io.RandomAccessFile

import kotlin.jvm.internal.Ref

import org.xml.sax.Attributes

import ru.obrotec.tsd.XlsxWorkbook.bad
import ru.obrotec.tsd.XlsxWorkbook.decoded

private const val NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"

class WorksheetHandler(
    private val totalText: Ref.LongRef,
    private val consumer: ((List<String>) -> Unit)?,
    private val rows: MutableList<List<String>>,
    private val sharedKeys: IntArray,
    private val stringData: Ref.ObjectRef<RandomAccessFile?>,
    private val sharedOffsets: LongArray
) : XlsxWorkbook.Guard() {
    /**
     * Holds columns A to Q of the current row; slots with no cell stay empty strings.
     */
    var cells = MutableList(17) { "" }
    /**
     * Zero-based column indexes already seen in the current row, used to reject a repeated cell
     * reference.
     */
    val addresses = mutableSetOf<Int>()
    var col = -1
    var type = ""
    var text = StringBuilder()
    /**
     * Depth of open rPh elements; a t inside one is not checked and its text is never captured.
     */
    var phonetic = 0
    var valueParts = 0
    var inText = false
    var sheetDataCount = 0
    var previousRow = 0
    var rowNumber = 0
    init { this.expectedRoot = NS to "worksheet" }
        override fun startElement(uri: String, local: String, qName: String, attributes: Attributes) {
            super.startElement(uri, local, qName, attributes)
            when (local) {
                "row" -> {
                    if (uri != NS || parent() != NS to "sheetData") bad()
                    // A missing r means the previous row plus one, for example 4 then 5; the first
                    // row must be 1, and numbers must rise, up to 1048576.
                    rowNumber = attributes.getValue("r")?.toIntOrNull() ?: (previousRow + 1)
                    if (rowNumber <= previousRow || rowNumber > 1048576 || previousRow == 0 && rowNumber != 1) bad()
                    cells = MutableList(17) { "" }
                    addresses.clear()
                }
                "c" -> {
                    if (uri != NS || parent() != NS to "row") bad()
                    val reference = attributes.getValue("r") ?: bad()
                    val match = Regex("([A-Z]+)([1-9][0-9]*)").matchEntire(reference) ?: bad()
                    if (match.groupValues[2].toIntOrNull() != rowNumber) bad()
                    // Column letters to a zero-based index, checked against the sheet's column limit at each step
                    col = match.groupValues[1].fold(0) { v, ch -> (v * 26 + (ch.code - 64)).also { if (it > 16384) bad() } }
                    // For example, "AB" folds to 1*26+2 = 28, which gives index 27.
                    col -= 1
                    if (!addresses.add(col)) bad()
                    type = attributes.getValue("t").orEmpty()
                    text = StringBuilder()
                    valueParts = 0
                }
                "t" -> {
                    if (phonetic == 0) {
                        // Outside phonetic runs, t is accepted only in an inline-string cell,
                        // directly under is or a rich-text run.
                        if (uri != NS || col < 0 || type != "inlineStr" || parent() !in setOf(NS to "is", NS to "r")) bad()
                        inText = true
                    }
                }
                "is" -> {
                    if (uri == NS && parent() == NS to "c" && type == "inlineStr") {
                        valueParts += 1
                        // A cell may carry only one is or v.
                        if (valueParts != 1) bad()
                    } else bad()
                }
                "v" -> {
                    if (uri == NS && parent() == NS to "c" && type != "inlineStr") {
                        valueParts += 1
                        if (valueParts != 1) bad()
                        inText = true
                    } else bad()
                }
                "rPh" -> phonetic += 1
                "sheetData" -> if (uri != NS || parent() != NS to "worksheet") bad() else {
                    sheetDataCount += 1
                    if (sheetDataCount != 1) bad()
                }
                "r" -> if (col >= 0 && (uri != NS || parent() != NS to "is")) bad()
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // The limit applies to the text gathered across all chunks of a single cell.
            if (inText) { text.appendRange(ch, start, start + length); if (text.length > 28000) bad() }
        }

        override fun endElement(uri: String, local: String, qName: String) {
            when (local) {
                "t", "v" -> inText = false
                "rPh" -> phonetic -= 1

                "c" -> {
                    val raw = text.toString()
                    val value = when {
                        // A shared index must parse as an int; other than shared strings, only
                        // empty values or str and inlineStr cells pass, so a plain numeric cell
                        // holding "5" is rejected.
                        type == "s" -> raw.toIntOrNull()?.let { sharedValue(sharedKeys, stringData, sharedOffsets, it) } ?: bad()
                        raw.isEmpty() || type in listOf("str", "inlineStr") -> decoded(raw)
                        else -> bad()
                    }
                    // Non-empty values past column Q are rejected, while empty ones there are
                    // ignored.
                    if (value.isNotEmpty() && col !in 0 until 17) bad()
                    if (col in 0 until 17) cells[col] = value
                    // Counts encoded bytes across all cells, capped at 32 MiB.
                    totalText.element += value.toByteArray().size
                    if (totalText.element > 33554432L) bad()
                    col = -1
                }

                "row" -> {
                    previousRow = rowNumber
                    // Row 1 must have content; later all-empty rows are skipped without error.
                    if (rowNumber == 1 && cells.all(String::isEmpty)) bad()
                    if (cells.any(String::isNotEmpty)) if (consumer == null) rows += cells.toList() else consumer(cells.toList())
                }
            }
            super.endElement(uri, local, qName)
        }
        /**
         * Rejects a worksheet with no sheetData at all.
         */
        override fun endDocument() { if (sheetDataCount != 1) bad() }
}
