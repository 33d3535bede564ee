/*
 * Checks the sheet entries of a workbook document, counting each in sheets. Every sheet must be
 * named Ведомость and be visible, with a missing state counting as visible. Each sheet's
 * relationship id is written to sheetId, so with several sheets the last one wins, while the count
 * still shows how many there were.
 */
package ru.obrotec.tsd

import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes

class WorkbookSheetHandler(
    private val sheets: Ref.IntRef,
    private val sheetId: Ref.ObjectRef<String>,
) : XlsxWorkbook.Guard() {
    override fun startElement(uri: String, localName: String, qName: String, a: Attributes) {
        super.startElement(uri, localName, qName, a)
        if (localName == "sheet") {
            if (parent() != ("http://schemas.openxmlformats.org/spreadsheetml/2006/main" to "sheets")) XlsxWorkbook.bad()
            sheets.element += 1
            if (uri != "http://schemas.openxmlformats.org/spreadsheetml/2006/main" ||
                a.getValue("name") != "Ведомость" ||
                (a.getValue("state") ?: "visible") != "visible"
            ) XlsxWorkbook.bad()
            // The r:id attribute lies in the relationships namespace.
            sheetId.element = a.getValue(
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                "id",
            ) ?: XlsxWorkbook.bad()
        }
    }
}
