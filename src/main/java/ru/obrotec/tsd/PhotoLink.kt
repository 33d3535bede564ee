/*
 * Links a document line to a photo by content URI, which is always present here.
 */
package ru.obrotec.tsd

data class PhotoLink(
    val id: String,
    val documentId: String,
    val lineId: String,
    val contentUri: String,
    val createdAt: String
)
