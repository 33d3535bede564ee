/*
 * Holds one stored document record: document, assignment, state and optional receipt as JSON
 * strings, plus gateway, status and source details.
 */
package ru.obrotec.tsd

/**
 * Timestamps that are not set stay null; maxResultBytes defaults to 2097152, which is 2 × 1024 ×
 * 1024.
 */
data class DocumentRow(
    val id: String, val documentJson: String, val assignmentJson: String, val stateJson: String,
    val gateway: String, val status: String, val receiptJson: String? = null,
    val maxResultBytes: Int = 2097152,
    val transport: String = "gateway",
    val sourceFileName: String = "",
    val sourceSha256: String = "",
    val employeeName: String = "",
    val sourceCreatedAt: String = "",
    val lastOpenedAt: String? = null,
    val lastEditedAt: String? = null,
    val firstTransferredAt: String? = null,
    val archivedAt: String? = null,
)
