/*
 * Immutable data class holding a document's header values and its lines; optional organization,
 * type and header fields default empty, origin transport to "file".
 */
package ru.obrotec.tsd

data class Document(
    val id: String, val revision: String, val hash: String, val number: String, val date: String,
    val title: String, val source: String, val organization: String, val lines: List<Line>,
    val organizationInn: String = "", val organizationKpp: String = "",
    val documentType: String = "", val headerFields: Map<String, String> = emptyMap(),
    val originTransport: String = "file"
)
