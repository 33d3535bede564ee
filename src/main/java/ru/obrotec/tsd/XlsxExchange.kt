/*
 * Reads and writes inventory documents as spreadsheet rows that share one fixed header of 17
 * columns, with column 0 naming the record type of each row. readDocument takes a document file
 * written by document(), collects rows by type into maps keyed by line id, then checks the whole
 * set before building a FileDocument. result() writes a file back from the document plus the
 * employee's marks, extra objects and removal events. Schema version 2 is chosen on write when the
 * organization INN is non-empty, and on read from schema_version; it adds HEADER, CARD and
 * LINE_KIND rows and organization keys.
 */
package ru.obrotec.tsd

import java.io.File
import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

object XlsxExchange {
    /**
     * The column order fixes the indexes used by row() and readDocument, and the first row of a
     * read file must equal this list exactly, in order and length.
     */
    val header = listOf(
        "record_type", "key", "value",
        "line_id", "asset_id", "inventory_number_id", "inventory_number", "name", "barcode",
        "expected_quantity", "found", "actual_quantity", "confirmed_at", "comment",
        "first_seen_at", "event_kind", "event_at",
    )

    /**
     * These are the META keys of version 1; a version 1 file must carry exactly this set, each key
     * once.
     */
    private val metaKeys = setOf(
        "schema_version", "exchange_mode", "kind", "source_id", "organization_id", "document_id",
        "document_revision", "snapshot_hash", "assignment_id", "employee_id", "employee_name", "number", "date",
        "title", "created_at", "batch_id", "device_id",
    )
    /**
     * Version 2 replaces organization_id with four keys, giving 20 keys against the 17 of version
     * 1.
     */
    private val metaKeysV2 = (metaKeys - "organization_id") + setOf(
        "organization_inn", "organization_kpp", "document_type", "origin_transport"
    )

    /**
     * It returns Nothing, so it can stand on the right of an elvis operator, as in readDocument
     * and result().
     */
    internal fun bad(): Nothing = throw UserProblem(
        "Ведомость XLSX содержит неполные или несовместимые данные. Нужен исходный файл документа с назначенным сотрудником; текущие отметки сохранены.",
    )

    /**
     * It returns the input unchanged and accepts either letter case; the regex insists on the
     * hyphenated 8-4-4-4-12 form before UUID.fromString parses it a second time.
     */
    private fun uuid(value: String): String =
        value.also {
            if (!Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(it)) bad()
            UUID.fromString(it)
        }

    fun timestamp(value: String) {
        // The regex allows only UTC with a trailing Z and up to six fraction digits, and the
        // substring checks reject year 0000, hour 24 and above, and minute or second 60 and above;
        // month and day are left to Instant.parse.
        if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?Z").matches(value) ||
            value.substring(0, 4).toInt() == 0 || value.substring(11, 13).toInt() > 23 ||
            value.substring(14, 16).toInt() > 59 || value.substring(17, 19).toInt() > 59
        ) bad()
        try {
            Instant.parse(value)
        } catch (_: Exception) {
            bad()
        }
    }

    /**
     * It returns the value unchanged after XlsxWorkbook.legal, and it rejects blank text or text
     * longer than max, which defaults to 256.
     */
    private fun text(value: String, max: Int = 256): String = value.also {
        XlsxWorkbook.legal(it)
        if (it.isBlank() || it.length > max) bad()
    }

    /**
     * Up to 18 integer digits and an optional fraction of one to six digits, with no sign or
     * exponent: "12.5" passes, while "-1" and "1e3" fail.
     */
    internal fun quantity(value: String): String = value.also { if (!Regex("[0-9]{1,18}(\\.[0-9]{1,6})?").matches(it)) bad() }

    // Only the listed columns may carry a value for this record type.
    private fun fields(cells: List<String>, allowed: Set<Int>) {
        // Empty cells pass in any column, so only a filled column outside the allowed set fails.
        if (cells.indices.any { it !in allowed && cells[it].isNotEmpty() }) bad()
    }

    /**
     * For example, row("BARCODE", 3 to "L1", 8 to "123") gives 17 cells with "BARCODE" in column
     * 0, "L1" in 3, "123" in 8 and empty strings elsewhere.
     */
    internal fun row(type: String, vararg values: Pair<Int, String>): List<String> = MutableList(17) { "" }.also {
        it[0] = type
        values.forEach { (index, value) -> it[index] = value }
    }

    /**
     * Rows after the header may come in any order, so cross-row checks wait until all rows are
     * read.
     */
    fun readDocument(bytes: ByteArray, device: String, tempDirectory: File? = null): FileDocument {
        return try {
            // The device id is checked first, although it is used only when the Assignment is
            // built at the end.
            uuid(device)
        val meta = LinkedHashMap<String, String>()
        val lines = mutableListOf<Line>()
        val barcodes = LinkedHashMap<String, MutableSet<String>>()
        val documentFields = LinkedHashMap<String, String>()
        val cardFields = LinkedHashMap<String, MutableMap<String, String>>()
        val lineKinds = LinkedHashMap<String, String>()
        val assets = LinkedHashSet<Pair<String, String>>()
        val ids = LinkedHashSet<String>()
        var headerSeen = false
        var barcodeCount = 0
        XlsxWorkbook.read(bytes, tempDirectory) { cells ->
            if (!headerSeen) {
                // The first row, whatever its content, is taken as the header and must match it
                // exactly.
                if (cells != header) bad()
                headerSeen = true
                return@read
            }
            when (cells[0]) {
                "META" -> {
                    fields(cells, setOf(0, 1, 2))
                    // put returns the earlier value for a repeated key, so a key given twice
                    // fails; whether the key set fits the version is checked after reading.
                    if ((cells[1] !in metaKeysV2 && cells[1] !in metaKeys) || meta.put(cells[1], cells[2]) != null) bad()
                }
                "HEADER" -> {
                    fields(cells, setOf(0, 1, 2))
                    // At most 128 HEADER keys, each key non-blank and up to 80 characters; the
                    // value may be empty but is limited to 4000 characters.
                    if (documentFields.size >= 128 || documentFields.put(text(cells[1], 80), cells[2]) != null) bad()
                    XlsxWorkbook.legal(cells[2])
                    if (cells[2].length > 4000) bad()
                }
                "LINE" -> {
                    // Inventory number and its id are not checked here, because the rules for them
                    // depend on the line kind, which is known only after all rows are read.
                    fields(cells, setOf(0, 3, 4, 5, 6, 7, 9))
                    if (lines.size >= 10000) bad()
                    val lineId = text(cells[3])
                    val assetId = text(cells[4])
                    val inventoryId = cells[5]
                    if (!ids.add(lineId)) bad()
                    lines += Line(
                        id = lineId,
                        name = text(cells[7], 4000),
                        inventory = cells[6],
                        barcodes = emptyList(),
                        expected = quantity(cells[9]),
                        assetId = assetId,
                        inventoryNumberId = inventoryId,
                    )
                }
                "BARCODE" -> {
                    // Limits: at most 32 distinct barcodes per line, 320000 BARCODE rows in total
                    // and 10000 line groups; a barcode repeated on one line fails after
                    // normalization.
                    fields(cells, setOf(0, 3, 8))
                    val lineId = text(cells[3])
                    val barcode = BarcodeRules.normalize(cells[8]).also(XlsxWorkbook::legal)
                    if (barcode.isEmpty() || barcode.length > 1024) bad()
                    barcodeCount += 1
                    if (barcodeCount > 320000) bad()
                    val group = barcodes.getOrPut(lineId) { mutableSetOf() }
                    if (barcodes.size > 10000 || !group.add(barcode) || group.size > 32) bad()
                }
                "CARD" -> {
                    // Inside this branch the name fields refers to the per-line map, not to the
                    // fields function.
                    fields(cells, setOf(0, 1, 2, 3))
                    val lineId = text(cells[3])
                    val fields = cardFields.getOrPut(lineId) { LinkedHashMap() }
                    if (fields.size >= 128 || fields.put(text(cells[1], 80), cells[2])
                        != null) bad()
                    XlsxWorkbook.legal(cells[2])
                    if (cells[2].length > 4000) bad()
                }
                "LINE_KIND" -> {
                    fields(cells, setOf(0, 2, 3))
                    // Each line may have one kind only, and the kind must be os or mz.
                    if (lineKinds.put(text(cells[3]), cells[2]) != null || cells[2] !in setOf("os", "mz")) bad()
                }
                else -> bad()
            }
        }
        // Only "1" and "2" are accepted; any other value or a missing key fails.
        val v2 = meta["schema_version"] == "2"
        if (!v2 && meta["schema_version"] != "1") bad()
        // A document file must carry empty batch_id and device_id; result() fills both.
        if (!headerSeen || meta.keys != (if (v2) metaKeysV2 else metaKeys) || meta["exchange_mode"] != "file" ||
            meta["kind"] != "document" || meta["batch_id"] != "" || meta["device_id"] != ""
        ) bad()
        // A version 1 file may not carry HEADER, CARD or LINE_KIND rows.
        if (!v2 && (documentFields.isNotEmpty() || cardFields.isNotEmpty() || lineKinds.isNotEmpty())) bad()
        val documentId = uuid(meta.text("document_id"))
        val assignment = uuid(meta.text("assignment_id"))
        val date = meta.text("date")
        // The regex fixes the shape, and LocalDate.parse rejects dates absent from the calendar.
        if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(date) || date.startsWith("0000")) bad()
        LocalDate.parse(date)
        val createdAt = meta.text("created_at")
        timestamp(createdAt)
        // BARCODE, CARD and LINE_KIND rows may precede their LINE, so their line ids are checked
        // here against all LINE ids.
        if (!barcodes.keys.all { it in ids } || !cardFields.keys.all { it in ids } || !lineKinds.keys.all { it in ids }) bad()
        // The KPP does not pass through text(), so it may be empty.
        val organization = if (v2) OrganizationKey(
            inn = meta.text("organization_inn"),
            kpp = meta.getValue("organization_kpp"),
        ) else null
        if (v2 && meta["origin_transport"] !in setOf("file", "cloud")) bad()
        // Version 1 treats every line as os; in version 2 a line without LINE_KIND fails. An os
        // line must have both inventory fields filled, or in version 2 both empty with barcodes.
        // Each os pair of asset id and inventory number id is unique: two barcoded os lines with
        // asset A and empty inventory fields fail on the second, because the pair (A, "") repeats.
        val resolved = lines.map { line ->
            val kind = if (v2) lineKinds[line.id] ?: bad() else "os"
            if (kind == "os") {
                if (line.inventory.isEmpty() && line.inventoryNumberId.isEmpty()) {
                    if (!v2 || barcodes[line.id].isNullOrEmpty()) bad()
                } else if (line.inventory.isBlank() || line.inventoryNumberId.isBlank()) bad()
            }
            if (!v2 && line.inventoryNumberId.isBlank()) bad()
            if (kind == "os" && !assets.add(line.assetId to line.inventoryNumberId)) bad()
            // Barcodes are stored sorted, so the order of BARCODE rows in the file does not
            // survive reading.
            line.copy(
                barcodes = barcodes[line.id]?.sorted().orEmpty(),
                itemKind = kind,
                cardFields = cardFields[line.id].orEmpty(),
            )
        }
        // Version 2 writes the organization as INN and KPP joined by a colon.
        Document(
            id = documentId,
            revision = meta.text("document_revision"),
            hash = meta.text("snapshot_hash"),
            number = meta.text("number"),
            date = date,
            title = meta.text("title", 4000),
            source = meta.text("source_id"),
            organization = if (v2) "${organization!!.inn}:${organization.kpp}" else meta.text("organization_id"),
            lines = resolved,
            organizationInn = organization?.inn ?: "",
            organizationKpp = organization?.kpp ?: "",
            documentType = if (v2) meta.getValue("document_type") else "",
            headerFields = documentFields,
            originTransport = if (v2) meta.getValue("origin_transport") else "file",
        ).let {
            // The hash covers the raw file bytes as received.
            FileDocument(
                it,
                Assignment(assignment, it.id, meta.text("employee_id"), device),
                meta.text("employee_name", 4000),
                createdAt,
                sha256(bytes),
            )
        }
        } catch (error: UserProblem) {
            // A UserProblem passes through with its own message.
            throw error
        } catch (_: Exception) {
            // Any other failure, such as a missing META key from getValue or a parse exception,
            // becomes the same bad() problem.
            bad()
        }
    }

    /**
     * getValue throws for a missing key; readDocument turns that exception into bad().
     */
    private fun Map<String, String>.text(key: String, max: Int = 256): String = getValue(key).let { this@XlsxExchange.text(it, max) }

    /**
     * Lower-case hexadecimal, 64 characters for the 32 digest bytes.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun document(doc: Document, assignment: Assignment, employeeName: String, createdAt: String): ByteArray {
        // The version follows the document, as in result(): an empty INN means a version 1 document.
        val v2 = doc.organizationInn.isNotEmpty()
        // The OrganizationKey is built and discarded, so only its construction matters here.
        if (v2) OrganizationKey(doc.organizationInn, doc.organizationKpp)
        // check on the next line throws IllegalStateException, not UserProblem, when the
        // assignment belongs to another document.
        uuid(doc.id); uuid(assignment.id); uuid(assignment.deviceId); timestamp(createdAt)
        check(assignment.documentId == doc.id)
        // All keys of both versions are put in first; version 1 then drops the extra ones, and its
        // organization_id goes to the end of the map.
        val meta = linkedMapOf(
            "schema_version" to if (v2) "2" else "1", "exchange_mode" to "file", "kind" to "document", "source_id" to doc.source,
            "organization_inn" to doc.organizationInn, "organization_kpp" to doc.organizationKpp,
            "document_type" to doc.documentType, "origin_transport" to doc.originTransport,
            "document_id" to doc.id, "document_revision" to doc.revision, "snapshot_hash" to doc.hash,
            "assignment_id" to assignment.id, "employee_id" to assignment.employeeId,
            "employee_name" to employeeName, "number" to doc.number, "date" to doc.date, "title" to doc.title,
            "created_at" to createdAt, "batch_id" to "", "device_id" to "",
        )
        // Version 1 names the organization by organization_id instead of the version 2 keys.
        if (!v2) { meta.keys.removeAll(metaKeysV2 - metaKeys); meta["organization_id"] = doc.organization }
        // Order of rows: header, META, HEADER, then for each line its LINE, LINE_KIND, CARD and
        // BARCODE rows. Version 1 has no HEADER, LINE_KIND or CARD rows.
        return XlsxWorkbook.write(sequence {
            yield(header)
            meta.forEach { (key, value) -> yield(row("META", 1 to key, 2 to value)) }
            if (v2) doc.headerFields.forEach { (key, value) -> yield(row("HEADER", 1 to key, 2 to value)) }
            doc.lines.forEach { line ->
                yield(row("LINE", 3 to line.id, 4 to line.assetId, 5 to line.inventoryNumberId, 6 to line.inventory, 7 to line.name, 9 to line.expected))
                if (v2) {
                    yield(row("LINE_KIND", 2 to line.itemKind, 3 to line.id))
                    line.cardFields.forEach { (key, value) -> yield(row("CARD", 1 to key, 2 to value, 3 to line.id)) }
                }
                line.barcodes.forEach { yield(row("BARCODE", 3 to line.id, 8 to it)) }
            }
        })
    }

    /**
     * Produces the result file from the document, the employee's marks, extra objects and removal
     * events, with batch id and device id filled in.
     */
    fun result(
        doc: Document,
        assignment: Assignment,
        employeeName: String,
        state: InventoryState,
        removals: List<ExtraRemovalEvent>,
        batch: String,
        createdAt: String,
    ): ByteArray {
        // Input checks come before any row is produced; later checks run inside the row sequence.
        uuid(batch); uuid(assignment.deviceId); timestamp(createdAt); text(employeeName, 4000)
        check(assignment.documentId == doc.id)
        // State lines must match document lines one to one in order, differing only in found,
        // actualQuantity, confirmedAt and comment, which both sides reset before comparing.
        if (state.lines.size != doc.lines.size || state.lines.zip(doc.lines).any { (actual, base) -> actual.copy(found = false, actualQuantity = "0", confirmedAt = null, comment = "") != base.copy(found = false, actualQuantity = "0", confirmedAt = null, comment = "") }) bad()
        // Extras must be distinct, non-empty, already normalized, at most 1024 characters, and not
        // among the normalized barcodes of the document lines; a failure gives its own message.
        val allowed = doc.lines.flatMap(Line::barcodes).map(BarcodeRules::normalize).toSet()
        if (state.extras.size > 10000 || state.extras.map(Extra::barcode).let { it.distinct().size != it.size || it.any { code -> code.isEmpty() || code != BarcodeRules.normalize(code) || code.length > 1024 || code in allowed } })
            throw UserProblem("Проверьте «Лишние объекты»: повторные коды, коды строк документа и пробелы по краям. Отметки остаются доступными для исправления.")
        val v2 = doc.organizationInn.isNotEmpty()
        // Version 2 adds its four organization keys after this map, so they come after device_id
        // in the output.
        val meta = linkedMapOf(
            "schema_version" to if (v2) "2" else "1",
            "exchange_mode" to "file",
            "kind" to "result",
            "source_id" to doc.source,
            "document_id" to doc.id,
            "document_revision" to doc.revision,
            "snapshot_hash" to doc.hash,
            "assignment_id" to assignment.id,
            "employee_id" to assignment.employeeId,
            "employee_name" to employeeName,
            "number" to doc.number,
            "date" to doc.date,
            "title" to doc.title,
            "created_at" to createdAt,
            "batch_id" to batch,
            "device_id" to assignment.deviceId,
        )
        if (v2) {
            OrganizationKey(doc.organizationInn, doc.organizationKpp)
            meta["organization_inn"] = doc.organizationInn
            meta["organization_kpp"] = doc.organizationKpp
            meta["document_type"] = doc.documentType
            meta["origin_transport"] = doc.originTransport
        } else meta["organization_id"] = doc.organization
        // Checks inside this sequence run only as XlsxWorkbook.write pulls rows, so a failure
        // surfaces from within write after earlier rows were produced.
        return XlsxWorkbook.write(sequence {
            yield(header)
            meta.forEach { (key, value) -> yield(row("META", 1 to key, 2 to value)) }
            if (v2) doc.headerFields.forEach { (key, value) -> yield(row("HEADER", 1 to key, 2 to value)) }
            for (line in state.lines) {
                quantity(line.actualQuantity)
                if (line.comment.length > 4000) bad()
                // A found line needs a valid confirmation time; an unfound line needs none and a
                // quantity numerically zero: "0.000" passes through compareTo, where BigDecimal
                // equals would fail on scale.
                if (line.found) timestamp(line.confirmedAt ?: bad())
                else if (line.confirmedAt != null || BigDecimal(line.actualQuantity).compareTo(BigDecimal.ZERO) != 0)
                    bad()
                yield(row("LINE", 3 to line.id, 4 to line.assetId, 5 to line.inventoryNumberId, 6 to line.inventory, 7 to line.name, 9 to line.expected, 10 to line.found.toString(), 11 to line.actualQuantity, 12 to line.confirmedAt.orEmpty(), 13 to line.comment))
                if (v2) {
                    yield(row("LINE_KIND", 2 to line.itemKind, 3 to line.id))
                    line.cardFields.forEach { (key, value) -> yield(row("CARD", 1 to key, 2 to value, 3 to line.id)) }
                }
            }
            // BARCODE rows come from the document, not the state, and follow all line rows.
            doc.lines.forEach { line -> line.barcodes.forEach { yield(row("BARCODE", 3 to line.id, 8 to it)) } }
            // EXTRA and REMOVAL rows appear only in results; readDocument rejects both record
            // types.
            state.extras.forEach {
                timestamp(it.firstSeenAt)
                if (it.comment.length > 4000) bad()
                yield(row("EXTRA", 8 to it.barcode, 13 to it.comment, 14 to it.firstSeenAt))
            }
            for (event in removals) {
                // Each removal must belong to this document, with a barcode of 1 to 1024
                // characters and a comment of at most 4000.
                if (event.documentId != doc.id || event.barcode.isEmpty() || event.barcode.length > 1024 || event.comment.length > 4000) bad()
                timestamp(event.firstSeenAt)
                timestamp(event.removedAt)
                yield(row("REMOVAL", 8 to event.barcode, 13 to event.comment, 14 to event.firstSeenAt, 15 to "EXTRA_REMOVED", 16 to event.removedAt))
            }
        })
    }
}
