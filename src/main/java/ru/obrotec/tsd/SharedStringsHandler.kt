package ru.obrotec.tsd

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes

/**
 * Checks placement of si, r and t and counts si entries; other elements pass unchecked.
 */
class SharedStringsHandler(
    private val sharedCount: Ref.IntRef,
) : XlsxWorkbook.Guard() {
    override fun startElement(uri: String, localName: String, qName: String, a: Attributes) {
        super.startElement(uri, localName, qName, a)
        if (localName == "si" && (
                uri != "http://schemas.openxmlformats.org/spreadsheetml/2006/main" ||
                    parent() != ("http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "sst")
                )
        ) XlsxWorkbook.bad()
        if (localName == "r" && (
                uri != "http://schemas.openxmlformats.org/spreadsheetml/2006/main" ||
                    parent() != ("http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "si")
                )
        ) XlsxWorkbook.bad()
        // Text is accepted directly in si, in a run r, or in a phonetic run rPh.
        if (localName == "t" && (
                uri != "http://schemas.openxmlformats.org/spreadsheetml/2006/main" ||
                    parent() !in setOf(
                        "http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "si",
                        "http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "r",
                        "http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "rPh",
                    )
                )
        ) XlsxWorkbook.bad()
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        // Counted at the end tag, so only closed si elements contribute to sharedCount.
        if (localName == "si") sharedCount.element += 1
        super.endElement(uri, localName, qName)
    }
}
