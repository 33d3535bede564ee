package ru.obrotec.tsd

import java.io.FilterInputStream
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref

// Counts decompressed bytes across all parts and rejects the package once 128 MiB are exceeded.
class BoundedZipInputStream(
    zip: ZipInputStream,
    private val expanded: Ref.LongRef,
) : FilterInputStream(zip) {

    /**
     * Only non-negative results count, since -1 marks the end of the entry; the shared LongRef
     * lets one total span every wrapper built on it.
     */
    override fun read(): Int = super.read().also { value ->
        if (value >= 0) {
            expanded.element += 1L
            if (expanded.element > 134217728L) XlsxWorkbook.bad()
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { count ->
        if (count > 0) {
            expanded.element += count
            if (expanded.element > 134217728L) XlsxWorkbook.bad()
        }
    }

    /**
     * Does nothing, so a parser that closes its input leaves the zip stream open.
     */
    override fun close() {}
}
