/*
 * Bundles a document with its assignment, inventory state, gateway, status and optional receipt
 * JSON into one immutable record, so changed versions must be made with copy().
 */
package ru.obrotec.tsd

/**
 * Defaults give a 2_097_152-byte (2 MiB) result limit, gateway transport, empty source strings and
 * null timestamps.
 */
data class LocalDocument(
    val document: Document,
    val assignment: Assignment,
    val state: InventoryState,
    val gateway: String,
    val status: String,
    val receiptJson: String?,
    val maxResultBytes: Int = 2_097_152,
    val transport: String = "gateway",
    val sourceFileName: String = "",
    val sourceSha256: String = "",
    val employeeName: String = "",
    val sourceCreatedAt: String = "",
    val lastOpenedAt: String? = null,
    val lastEditedAt: String? = null,
    val firstTransferredAt: String? = null,
    val archivedAt: String? = null
)
