/*
 * Validates one relationships document and collects its Relationship entries as
 * XlsxWorkbook.Relation values. Each Relationship needs Type, Target and Id attributes and must
 * sit directly under Relationships. Because bad() never returns normally, a failing document never
 * reaches endDocument, so only a fully accepted list is stored in the shared relations map under
 * name.
 */
package ru.obrotec.tsd

import org.xml.sax.Attributes

class RelationsHandler(
    private val relations: MutableMap<String, List<XlsxWorkbook.Relation>>,
    private val name: String,
) : XlsxWorkbook.Guard() {
    val rows = mutableListOf<XlsxWorkbook.Relation>()

    override fun startElement(uri: String, localName: String, qName: String, a: Attributes) {
        super.startElement(uri, localName, qName, a)
        if (uri != "http://schemas.openxmlformats.org/package/2006/relationships" ||
            localName !in setOf("Relationships", "Relationship")
        ) XlsxWorkbook.bad()
        if (localName == "Relationship") {
            if (parent() != ("http://schemas.openxmlformats.org/package/2006/relationships" to "Relationships")) XlsxWorkbook.bad()
            val type = a.getValue("Type") ?: XlsxWorkbook.bad()
            val target = a.getValue("Target") ?: XlsxWorkbook.bad()
            val id = a.getValue("Id") ?: XlsxWorkbook.bad()
            val mode = a.getValue("TargetMode")
            // An absent TargetMode counts as internal; any explicit value other than Internal is
            // rejected.
            if (mode != null && mode != "Internal") XlsxWorkbook.bad()
            // Ids must be unique within the document; the check scans rows linearly.
            if (rows.any { it.id == id }) XlsxWorkbook.bad()
            // Any relationship type outside this fixed list of eight fails the parse.
            if (type !in setOf(
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/custom-properties",
                    "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties",
                )
            ) XlsxWorkbook.bad()
            rows += XlsxWorkbook.Relation(id, type, target)
        }
    }

    override fun endDocument() {
        relations[name] = rows
    }
}
