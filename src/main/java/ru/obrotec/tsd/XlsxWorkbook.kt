package ru.obrotec.tsd

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.BitSet
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.SAXParserFactory
import kotlin.jvm.internal.Ref
import okio.buffer
import okio.source
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.ext.LexicalHandler
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads a shared string kept by SharedStringsHandler: sharedKeys is ascending, so its slot gives
 * the offset of the length prefix in stringData. An index no cell could have kept is bad().
 */
fun sharedValue(
    sharedKeys: IntArray,
    stringData: Ref.ObjectRef<RandomAccessFile?>,
    sharedOffsets: LongArray,
    index: Int,
): String {
    val slot = sharedKeys.binarySearch(index)
    val file = stringData.element
    if (slot < 0 || file == null) XlsxWorkbook.bad()
    file.seek(sharedOffsets[slot])
    return ByteArray(file.readInt()).also(file::readFully).toString(Charsets.UTF_8)
}

/** The one-sheet XLSX package of file exchange: a strict reader and a plain writer. */
object XlsxWorkbook {
    private const val MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val OFFICE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val RELATIONSHIPS = "application/vnd.openxmlformats-package.relationships+xml"
    private const val SHEET = "xl/worksheets/sheet1.xml"
    private const val SHARED = "xl/sharedStrings.xml"
    private const val HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"

    // The compressed package is read whole, so it is bounded before it reaches memory.
    private const val MAX_PACKAGE = 64 * 1024 * 1024

    /** Every part a workbook may hold, with its content type and the relationship that names it. */
    private val parts = mapOf(
        "_rels/.rels" to (RELATIONSHIPS to null),
        "xl/_rels/workbook.xml.rels" to (RELATIONSHIPS to null),
        "xl/workbook.xml" to ("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml" to "$OFFICE/officeDocument"),
        SHEET to ("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml" to "$OFFICE/worksheet"),
        SHARED to ("application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml" to "$OFFICE/sharedStrings"),
        "xl/styles.xml" to ("application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml" to "$OFFICE/styles"),
        "xl/theme/theme1.xml" to ("application/vnd.openxmlformats-officedocument.theme+xml" to "$OFFICE/theme"),
        "docProps/core.xml" to ("application/vnd.openxmlformats-package.core-properties+xml" to
            "http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties"),
        "docProps/app.xml" to ("application/vnd.openxmlformats-officedocument.extended-properties+xml" to "$OFFICE/extended-properties"),
        "docProps/custom.xml" to ("application/vnd.openxmlformats-officedocument.custom-properties+xml" to "$OFFICE/custom-properties"),
    )

    data class Relation(val id: String, val type: String, val target: String)

    fun bad(): Nothing = XlsxExchange.bad()

    fun allowed(path: String): Boolean = path in parts

    fun expectedType(path: String): String = parts[path]?.first ?: bad()

    /** Refuses text a cell can't hold: over 32767 characters, or a character XML 1.0 forbids. */
    fun legal(text: String) {
        if (text.length > 32767) bad()
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                char.isHighSurrogate() -> if (index + 1 < text.length && text[index + 1].isLowSurrogate()) index++ else bad()
                char.isLowSurrogate() || char == '\uFFFE' || char == '\uFFFF' -> bad()
                char < ' ' && char != '\t' && char != '\n' && char != '\r' -> bad()
            }
            index++
        }
    }

    private val escape = Regex("_x([0-9A-Fa-f]{4})_")

    /** Undoes the _xHHHH_ escapes of spreadsheet text; _x005F_ stands for a literal underscore. */
    fun decoded(text: String): String = escape.replace(text) { it.groupValues[1].toInt(16).toChar().toString() }

    /** Base of every SAX handler here: keeps the element stack and refuses DTDs and entities. */
    open class Guard : DefaultHandler(), LexicalHandler {
        var expectedRoot: Pair<String, String>? = null
        private val stack = ArrayList<Pair<String, String>>()

        /** The element enclosing the current one; the root has an empty pair. */
        fun parent(): Pair<String, String> = stack.getOrNull(stack.size - 2) ?: ("" to "")

        override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
            if (stack.isEmpty() && expectedRoot != null && expectedRoot != (uri to localName)) bad()
            stack += uri to localName
        }

        override fun endElement(uri: String, localName: String, qName: String) {
            stack.removeAt(stack.size - 1)
        }

        // No spreadsheet part needs a DTD, and without one no entity can be declared.
        override fun startDTD(name: String?, publicId: String?, systemId: String?) { bad() }
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource = bad()
        override fun endDTD() = Unit
        override fun startEntity(name: String?) = Unit
        override fun endEntity(name: String?) = Unit
        override fun startCDATA() = Unit
        override fun endCDATA() = Unit
        override fun comment(ch: CharArray?, start: Int, length: Int) = Unit
    }

    private fun parse(input: InputStream, handler: Guard) {
        val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
        reader.contentHandler = handler
        reader.errorHandler = handler
        reader.entityResolver = handler
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler)
        reader.parse(InputSource(input))
    }

    /** One pass over the package; every entry is read to its end through the shared bound. */
    private fun entries(bytes: ByteArray, each: (String, InputStream) -> Unit) {
        val expanded = Ref.LongRef()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val input = BoundedZipInputStream(zip, expanded)
                each(entry.name, input)
                val rest = ByteArray(8192)
                while (input.read(rest, 0, rest.size) >= 0) Unit
            }
        }
    }

    /**
     * Checks the package and hands each non-empty row of the sheet «Ведомость» to consumer; without
     * one the rows are returned.
     */
    fun read(bytes: ByteArray, tempDirectory: File?, consumer: ((List<String>) -> Unit)? = null): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var temporary: File? = null
        val stringData = Ref.ObjectRef<RandomAccessFile?>()
        try {
            val names = mutableSetOf<String>()
            val defaults = mutableMapOf<String, String>()
            val overrides = mutableMapOf<String, String>()
            val relations = mutableMapOf<String, List<Relation>>()
            val sheets = Ref.IntRef()
            val sheetId = Ref.ObjectRef<String>()
            val referenced = BitSet()
            entries(bytes) { name, input ->
                if (!names.add(name) || name != "[Content_Types].xml" && !allowed(name)) bad()
                when (name) {
                    "[Content_Types].xml" -> parse(input, ContentTypesHandler(defaults, overrides))
                    "_rels/.rels", "xl/_rels/workbook.xml.rels" -> parse(input, RelationsHandler(relations, name))
                    "xl/workbook.xml" -> parse(input, WorkbookSheetHandler(sheets, sheetId))
                    SHEET -> parse(input, ReferencedIndexHandler(referenced))
                }
            }
            if (!names.containsAll(listOf("[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels", SHEET))) bad()
            // Each part has the content type its path calls for, by override or by extension.
            names.filter { it != "[Content_Types].xml" }.forEach {
                if ((overrides[it] ?: defaults[it.substringAfterLast('.')]) != expectedType(it)) bad()
            }
            // Each relationship names a part of the package of the type it claims.
            relations.forEach { (source, list) ->
                val base = source.substringBefore("_rels/")
                list.forEach { relation ->
                    val target = if (relation.target.startsWith("/")) relation.target.substring(1) else base + relation.target
                    if (target !in names || parts[target]?.second != relation.type) bad()
                }
            }
            if (relations["_rels/.rels"].orEmpty().none { it.type == "$OFFICE/officeDocument" }) bad()
            val sheetRelation = relations["xl/_rels/workbook.xml.rels"].orEmpty().singleOrNull { it.id == sheetId.element }
            if (sheets.element != 1 || sheetRelation?.type != "$OFFICE/worksheet") bad()

            val sharedKeys = referenced.stream().toArray()
            val sharedOffsets = LongArray(sharedKeys.size)
            if (sharedKeys.isNotEmpty()) {
                temporary = File.createTempFile("shared", ".bin", tempDirectory)
                stringData.element = RandomAccessFile(temporary, "rw")
                val next = Ref.IntRef()
                entries(bytes) { name, input ->
                    if (name == SHARED) {
                        parse(input, SharedStringsHandler(Ref.IntRef(), next, sharedKeys, Ref.IntRef(), Ref.LongRef(), sharedOffsets, stringData))
                    }
                }
                // A cell pointing past the last shared string, or no shared strings part, leaves a key unmatched.
                if (next.element != sharedKeys.size) bad()
            }
            entries(bytes) { name, input ->
                if (name == SHEET) parse(input, WorksheetHandler(Ref.LongRef(), consumer, rows, sharedKeys, stringData, sharedOffsets))
            }
            return rows
        } catch (error: UserProblem) {
            throw error
        } catch (_: Exception) {
            bad()
        } finally {
            stringData.element?.close()
            temporary?.delete()
        }
    }

    /** Reads a whole stream, refusing one larger than any package this app takes. */
    fun readInput(stream: InputStream): ByteArray {
        val source = stream.source().buffer()
        // request() stops buffering one byte past the bound, as ExchangeTransport reads its answers.
        if (source.request(MAX_PACKAGE + 1L)) bad()
        return source.buffer.readByteArray()
    }

    private fun column(index: Int): String = (if (index >= 26) column(index / 26 - 1) else "") + ('A' + index % 26)

    // A literal _xHHHH_ gets its underscore escaped, and CR a character reference, so both read back as written.
    private fun text(value: String): String = value
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;")
        .replace(Regex("_(?=x[0-9A-Fa-f]{4}_)"), "_x005F_")

    /** Writes a package whose one sheet «Ведомость» holds the rows as inline strings. */
    fun write(rows: Sequence<List<String>>): ByteArray {
        val output = ByteArrayOutputStream()
        ZipOutputStream(output).use { zip ->
            val writer = zip.writer(Charsets.UTF_8)
            fun part(name: String, body: () -> Unit) {
                // A fixed time keeps the bytes of equal content equal.
                zip.putNextEntry(ZipEntry(name).apply { time = 315619200000L })
                writer.write(HEAD)
                body()
                writer.flush()
                zip.closeEntry()
            }
            part("[Content_Types].xml") {
                writer.write("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                writer.write("<Default Extension=\"rels\" ContentType=\"$RELATIONSHIPS\"/><Default Extension=\"xml\" ContentType=\"application/xml\"/>")
                listOf("xl/workbook.xml", SHEET).forEach { writer.write("<Override PartName=\"/$it\" ContentType=\"${expectedType(it)}\"/>") }
                writer.write("</Types>")
            }
            part("_rels/.rels") {
                writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                writer.write("<Relationship Id=\"rId1\" Type=\"$OFFICE/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>")
            }
            part("xl/workbook.xml") {
                writer.write("<workbook xmlns=\"$MAIN\" xmlns:r=\"$OFFICE\"><sheets><sheet name=\"Ведомость\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>")
            }
            part("xl/_rels/workbook.xml.rels") {
                writer.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                writer.write("<Relationship Id=\"rId1\" Type=\"$OFFICE/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>")
            }
            part(SHEET) {
                writer.write("<worksheet xmlns=\"$MAIN\"><sheetData>")
                rows.forEachIndexed { index, cells ->
                    val number = index + 1
                    if (number > 1048576) bad()
                    writer.write("<row r=\"$number\">")
                    cells.forEachIndexed { col, value ->
                        if (value.isNotEmpty()) {
                            legal(value)
                            writer.write("<c r=\"${column(col)}$number\" t=\"inlineStr\"><is><t xml:space=\"preserve\">${text(value)}</t></is></c>")
                        }
                    }
                    writer.write("</row>")
                }
                writer.write("</sheetData></worksheet>")
            }
        }
        return output.toByteArray()
    }
}
