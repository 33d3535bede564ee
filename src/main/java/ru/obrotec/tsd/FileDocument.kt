package ru.obrotec.tsd

/**
 * A document read from an XLSX file, with the assignment, employee and creation time the file
 * names and the SHA-256 of its bytes.
 */
data class FileDocument(
    val document: Document,
    val assignment: Assignment,
    val employeeName: String,
    val createdAt: String,
    val sha256: String
)
