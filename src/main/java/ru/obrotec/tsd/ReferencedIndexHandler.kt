/*
 * Scans a worksheet for cells typed as shared strings and marks each referenced index in the
 * supplied BitSet. A c element sets sharedCell from its t attribute, and a v directly under that
 * cell starts collecting text. The end of v parses and records the index, and the end of c clears
 * the flag.
 */
package ru.obrotec.tsd

import java.util.BitSet
import org.xml.sax.Attributes

class ReferencedIndexHandler(
    private val referenced: BitSet,
) : XlsxWorkbook.Guard() {
    var inValue = false
    var sharedCell = false
    var index = StringBuilder()

    override fun startElement(uri: String, localName: String, qName: String, a: Attributes) {
        super.startElement(uri, localName, qName, a)
        if (localName == "c") {
            if (uri != "http://schemas.openxmlformats.org/spreadsheetml/2006/main" ||
                parent() != ("http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "row")
            ) XlsxWorkbook.bad()
            sharedCell = a.getValue("t") == "s"
        }
        if (localName == "v" && sharedCell) {
            if (uri != "http://schemas.openxmlformats.org/spreadsheetml/2006/main" ||
                parent() != ("http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "c")
            ) XlsxWorkbook.bad()
            inValue = true
            index = StringBuilder()
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (inValue) {
            index.append(ch, start, length)
            // Ten characters already cover every non-negative Int, so longer text is rejected
            // before it can grow.
            if (index.length > 10) XlsxWorkbook.bad()
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        if (localName == "v" && inValue) {
            // For example <c t="s"><v>42</v></c> sets bit 42; non-numeric text, including text
            // with surrounding spaces, fails instead.
            val value = index.toString().toIntOrNull() ?: XlsxWorkbook.bad()
            // Upper bound on shared string indices accepted from a cell.
            if (value !in 0..<26843545) XlsxWorkbook.bad()
            referenced.set(value)
            inValue = false
        }
        if (localName == "c") sharedCell = false
        super.endElement(uri, localName, qName)
    }
}
