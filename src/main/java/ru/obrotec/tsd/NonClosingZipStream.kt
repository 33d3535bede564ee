package ru.obrotec.tsd

import java.io.FilterInputStream
import java.util.zip.ZipInputStream

/**
 * Closing this wrapper leaves the ZipInputStream open so later entries stay readable.
 */
class NonClosingZipStream(zip: ZipInputStream) : FilterInputStream(zip) {
    override fun close() {
        // Keeps the package stream open when the parser closes its input.
    }
}
