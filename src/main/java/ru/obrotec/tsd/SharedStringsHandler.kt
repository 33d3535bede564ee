/*
 * Streams a shared-strings document and copies selected entries to a RandomAccessFile. position is
 * the index of the current si, and next points at the next wanted index in sharedKeys. A string is
 * kept only while sharedKeys[next] equals position, so sharedKeys must be ascending and free of
 * duplicates for every key to be reached. Each kept entry's offset goes into sharedOffsets at its
 * key's slot.
 */
package ru.obrotec.tsd

import java.io.RandomAccessFile

import kotlin.jvm.internal.Ref

import org.xml.sax.Attributes

import ru.obrotec.tsd.XlsxWorkbook.bad
import ru.obrotec.tsd.XlsxWorkbook.decoded

private const val NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"

/**
 * Checks placement of si, r and t and counts si entries; other elements pass unchecked.
 */
// Stores only the shared strings whose indices are listed in sharedKeys, writing each as length + UTF-8 bytes.
class SharedStringsHandler(
    private val sharedCount: Ref.IntRef,
    private val next: Ref.IntRef,
    private val sharedKeys: IntArray,
    private val position: Ref.IntRef,
    private val selectedText: Ref.LongRef,
    private val sharedOffsets: LongArray,
    private val stringData: Ref.ObjectRef<RandomAccessFile?>
) : XlsxWorkbook.Guard() {
    /**
     * inText is true only inside a t element outside phonetic runs; phonetic counts open rPh
     * elements, so nested runs stay excluded.
     */
    var inText = false
    var phonetic = 0
    var text = StringBuilder()
    init { this.expectedRoot = NS to "sst" }
        override fun startElement(uri: String, local: String, qName: String, attributes: Attributes) {
            super.startElement(uri, local, qName, attributes)
            if (local == "si" && (
                    uri != NS ||
                        parent() != (NS to "sst")
                    )
            ) XlsxWorkbook.bad()
            if (local == "r" && (
                    uri != NS ||
                        parent() != (NS to "si")
                    )
            ) XlsxWorkbook.bad()
            if (local == "t" && (
                    uri != NS ||
                        parent() !in setOf(
                            NS to "si",
                            NS to "r",
                            NS to "rPh",
                        )
                    )
            ) XlsxWorkbook.bad()
            if (local == "si") text = StringBuilder()
            // Text inside phonetic runs is not part of the string value
            if (local == "rPh") phonetic += 1
            if (local == "t" && phonetic == 0) inText = true
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text is gathered only for a selected si, so skipped strings use no buffer space; the
            // 28000-character cap applies to each string.
            if (inText && next.element < sharedKeys.size && sharedKeys[next.element] == position.element) {
                text.appendRange(ch, start, start + length)
                if (text.length > 28000) bad()
            }
        }

        override fun endElement(uri: String, local: String, qName: String) {
            if (local == "t") inText = false
            if (local == "rPh") phonetic -= 1
            if (local == "si") {
                sharedCount.element += 1
                // For example with sharedKeys [0, 3], si 0 is written and next becomes 1, si 1 and
                // 2 are skipped, and si 3 is written.
                if (next.element < sharedKeys.size && sharedKeys[next.element] == position.element) {
                    val bytes = decoded(text.toString()).toByteArray()
                    selectedText.element += bytes.size
                    // The running byte total of all kept strings is capped at 32 MiB.
                    if (selectedText.element > 33554432L) bad()
                    // stringData must already hold an open file whenever a key matches; the offset
                    // is taken before writing, so it points at the length prefix.
                    sharedOffsets[next.element++] = stringData.element!!.filePointer
                    stringData.element!!.writeInt(bytes.size)
                    stringData.element!!.write(bytes)
                }
                position.element += 1
            }
            super.endElement(uri, local, qName)
        }
}
