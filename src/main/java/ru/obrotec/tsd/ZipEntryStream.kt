package ru.obrotec.tsd

import java.io.FilterInputStream
import java.util.zip.ZipInputStream

// Keeps the underlying zip stream open when the reader of an entry closes it.
class ZipEntryStream(zip: ZipInputStream) : FilterInputStream(zip) {
    /**
     * Closing is a no-op, so later entries can still be read from the same zip stream.
     */
    override fun close() = Unit
}
