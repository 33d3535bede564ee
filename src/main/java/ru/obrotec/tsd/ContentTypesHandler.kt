/*
 * Validates a content-types document through SAX callbacks and fills two caller-supplied maps:
 * Default entries keyed by extension, and Override entries keyed by part path without its leading
 * slash. Any unexpected namespace, element, placement or missing attribute ends the parse through
 * XlsxWorkbook.bad().
 */
package ru.obrotec.tsd

import org.xml.sax.Attributes

class ContentTypesHandler(
    private val defaults: MutableMap<String, String>,
    private val overrides: MutableMap<String, String>,
) : XlsxWorkbook.Guard() {
    override fun startElement(uri: String, localName: String, qName: String, a: Attributes) {
        super.startElement(uri, localName, qName, a)
        if (uri != "http://schemas.openxmlformats.org/package/2006/content-types" ||
            localName !in setOf("Types", "Default", "Override")
        ) XlsxWorkbook.bad()
        if (localName == "Types") return
        if (parent() != ("http://schemas.openxmlformats.org/package/2006/content-types" to "Types")) XlsxWorkbook.bad()
        val contentType = a.getValue("ContentType") ?: XlsxWorkbook.bad()
        if (localName == "Default") {
            val extension = a.getValue("Extension") ?: XlsxWorkbook.bad()
            // Only the xml and rels extensions are accepted, each at most once; a second Default
            // for the same extension makes put return the old value and fails.
            if (extension == "xml" && contentType != "application/xml" ||
                extension == "rels" && contentType != XlsxWorkbook.expectedType("_rels/.rels") ||
                extension !in setOf("xml", "rels") || defaults.put(extension, contentType) != null
            ) XlsxWorkbook.bad()
        } else {
            val part = a.getValue("PartName") ?: XlsxWorkbook.bad()
            // For example /xl/workbook.xml becomes xl/workbook.xml; names with percent escapes are
            // rejected rather than decoded.
            val path = part.takeIf { it.startsWith('/') && '%' !in it }?.substring(1) ?: XlsxWorkbook.bad()
            if (!XlsxWorkbook.allowed(path) || contentType != XlsxWorkbook.expectedType(path) ||
                overrides.put(path, contentType) != null
            ) XlsxWorkbook.bad()
        }
    }
}
