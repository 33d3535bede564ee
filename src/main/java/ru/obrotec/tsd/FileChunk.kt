package ru.obrotec.tsd

/**
 * One slice of a stored file; position orders the slices of one (documentId, kind).
 */
class FileChunk(val documentId: String, val kind: String, val position: Int, val payload: ByteArray)
