/*
 * Describes one downloadable document with its revision, hash, count and status.
 */
package ru.obrotec.tsd

data class AvailableDocument(
    val id: String,
    val revision: String,
    val hash: String,
    val number: String,
    val date: String,
    val title: String,
    val count: Int,
    val status: String,
)
