/*
 * Records a photo taken for a document line; the content URI is optional.
 */
package ru.obrotec.tsd

data class PhotoCapture(
    val id: String,
    val documentId: String,
    val lineId: String,
    val createdAt: String,
    val contentUri: String? = null
)
