/*
 * Keeps inventory documents in the database under two storage shapes. Rows with transport "file"
 * keep their document, state, source workbook and output as byte chunks of at most 262,144 bytes.
 * Other rows keep document and state JSON in the row itself. Every read goes through decode and
 * most state changes through saveState, usually inside one transaction that loads the row,
 * validates input, mutates InventoryState, saves it and appends a ScanEvent. prepare and
 * prepareFile freeze the state under a batch id and store an XLSX output that later shares return,
 * after which markSending, failSending, receipt and confirmFileTransfer move the status string.
 * Deleting a document folds its statistics counters into a tombstone, so statistics() still counts
 * documents that no longer exist.
 */
package ru.obrotec.tsd

import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Works over one InventoryDatabase; tempDirectory defaults to null, and that null is what
 * XlsxExchange.readDocument then receives.
 */
class InventoryStore(
    private val db: InventoryDatabase,
    // Passed to the XLSX reader when a file is imported.
    private val tempDirectory: File? = null
) {
    /**
     * Shares the Gson instance of ResultCodec, so stored documents and state use the same
     * serialisation settings as result payloads.
     */
    private val gson = ResultCodec.gson

    /**
     * Reassembles one blob from the chunk rows for this document id and kind. The check throws
     * IllegalStateException unless the chunks arrive with positions 0, 1, 2… in list order and
     * each payload is at most 262,144 bytes. If no chunks exist it returns an empty array, which
     * prepareFile, prepareShareResult and confirmFileTransfer test for.
     */
    private fun bytes(id: String, kind: String): ByteArray {
        val chunks = db.dao().chunks(id, kind)
        check(chunks.withIndex().all { (index, chunk) ->
            chunk.position == index &&
                chunk.payload.size <= 262_144
        })
        // Example: chunks of 262,144 and 10 bytes give a 262,154-byte array, filled in list order.
        val out = ByteArray(chunks.sumOf { it.payload.size })
        var offset = 0
        chunks.forEach {
            it.payload.copyInto(out, offset)
            offset += it.payload.size
        }
        return out
    }

    /**
     * Splits value into consecutive chunks with positions counted from 0, after deleting the old
     * chunks so a shorter value leaves no stale tail. Every caller in this class runs it inside
     * runInTransaction, so the clear and the inserts commit together. An empty value writes no
     * chunks, and bytes() then returns an empty array.
     */
    private fun putBytes(id: String, kind: String, value: ByteArray) {
        db.dao().clearChunks(id, kind)
        var offset = 0
        var position = 0
        while (offset < value.size) {
            // Example: 600,000 bytes become chunks 0, 1 and 2 of 262,144, 262,144 and 75,712
            // bytes.
            val end = minOf(offset + 262_144, value.size)
            db.dao().chunks(
                listOf(
                    FileChunk(
                        documentId = id,
                        kind = kind,
                        position = position++,
                        payload = value.copyOfRange(offset, end)
                    )
                )
            )
            offset = end
        }
    }

    /**
     * For file transport the row holds only "{}" placeholders, so document and state JSON are read
     * from the chunks of kinds "document" and "state". The assignment JSON is always read from the
     * row, whatever the transport.
     */
    private fun decode(row: DocumentRow): LocalDocument {
        val documentJson = if (row.transport == "file") {
            bytes(row.id, "document").toString(Charsets.UTF_8)
        } else row.documentJson
        val stateJson = if (row.transport == "file") {
            bytes(row.id, "state").toString(Charsets.UTF_8)
        } else row.stateJson
        return LocalDocument(
            document = gson.fromJson(documentJson, Document::class.java),
            assignment = gson.fromJson(row.assignmentJson, Assignment::class.java),
            state = gson.fromJson(stateJson, InventoryState::class.java),
            gateway = row.gateway,
            status = row.status,
            receiptJson = row.receiptJson,
            maxResultBytes = row.maxResultBytes,
            transport = row.transport,
            sourceFileName = row.sourceFileName,
            sourceSha256 = row.sourceSha256,
            employeeName = row.employeeName,
            sourceCreatedAt = row.sourceCreatedAt,
            lastOpenedAt = row.lastOpenedAt,
            lastEditedAt = row.lastEditedAt,
            firstTransferredAt = row.firstTransferredAt,
            archivedAt = row.archivedAt
        )
    }

    /**
     * Writes a mutated state back. status defaults to the row's current status, and a null
     * editedAt keeps the previous lastEditedAt. For file rows the state goes to the "state"
     * chunks, and the row keeps its placeholder stateJson.
     */
    private fun saveState(
        row: DocumentRow,
        state: InventoryState,
        status: String = row.status,
        editedAt: String? = null
    ) {
        when (row.transport) {
            "file" -> {
                putBytes(row.id, "state", gson.toJson(state).toByteArray(Charsets.UTF_8))
                db.dao().update(row.copy(status = status, lastEditedAt = editedAt ?: row.lastEditedAt))
            }
            else -> db.dao().update(
                row.copy(
                    stateJson = gson.toJson(state),
                    status = status,
                    lastEditedAt = editedAt ?: row.lastEditedAt
                )
            )
        }
    }

    /**
     * Parses the workbook before the transaction opens. If a row with the same document id exists,
     * it is accepted only when it is a file document with an equal document, assignment and
     * employee name; then nothing is written, the existing marks stay, and the id is returned as
     * for a new import. Any difference throws UserProblem.
     */
    fun importFile(value: ByteArray, name: String, device: String): String {
        val parsed = XlsxExchange.readDocument(value, device, tempDirectory)
        db.runInTransaction {
            val existing = db.dao().get(parsed.document.id)
            if (existing != null) {
                val current = decode(existing)
                if (
                    current.transport != "file" ||
                    current.document != parsed.document ||
                    current.assignment != parsed.assignment ||
                    current.employeeName != parsed.employeeName
                ) throw UserProblem(
                    "Этот документ уже сохранён с другим назначением, снимком или способом обмена. " +
                        "Текущие отметки сохранены."
                )
            } else {
                // The name is cut to 256 characters before XlsxWorkbook.legal is applied and
                // before it is stored as sourceFileName.
                val safeName = name.take(256)
                XlsxWorkbook.legal(safeName)
                // The row is inserted with "{}" placeholders; the real document and state JSON go
                // into chunks right after, in the same transaction.
                db.dao().insert(
                    DocumentRow(
                        id = parsed.document.id,
                        documentJson = "{}",
                        assignmentJson = gson.toJson(parsed.assignment),
                        stateJson = "{}",
                        gateway = "",
                        status = "downloaded",
                        transport = "file",
                        sourceFileName = safeName,
                        sourceSha256 = parsed.sha256,
                        employeeName = parsed.employeeName,
                        sourceCreatedAt = parsed.createdAt
                    )
                )
                // The initial state is built from the document's lines, so a fresh import has no
                // marks.
                putBytes(parsed.document.id, "document", gson.toJson(parsed.document).toByteArray(Charsets.UTF_8))
                putBytes(
                    parsed.document.id,
                    "state",
                    gson.toJson(InventoryState(parsed.document.lines)).toByteArray(Charsets.UTF_8)
                )
                // The original file is kept; exportDocumentFile returns it for file documents.
                putBytes(parsed.document.id, "source", value)
            }
        }
        return parsed.document.id
    }

    /**
     * Rows and their chunks are decoded inside one transaction; result is assigned there and
     * returned afterwards.
     */
    fun all(): List<LocalDocument> {
        var result = emptyList<LocalDocument>()
        db.runInTransaction { result = db.dao().all().map(::decode) }
        return result
    }

    /**
     * Throws IllegalStateException from checkNotNull when no row has this id.
     */
    fun load(id: String): LocalDocument {
        var result: LocalDocument? = null
        db.runInTransaction { result = decode(checkNotNull(db.dao().get(id))) }
        return checkNotNull(result)
    }

    fun events(id: String) = db.dao().events(id)

    /**
     * Walks the events in reverse of the order the DAO returns them, keeping only KNOWN_SCAN and
     * FOUND kinds. A stored lineId wins. Otherwise the barcode is matched against the document
     * lines and used only if exactly one line carries it. Example: events for line1, line1, line2
     * in that order give [line2, line1].
     */
    fun recentScannedLineIds(id: String): List<String> = load(id).let { local ->
        events(id).asReversed()
            .asSequence()
            .filter { it.kind == "KNOWN_SCAN" || it.kind == "FOUND" }
            .mapNotNull { event ->
                event.lineId ?: local.document.lines
                    .filter { event.barcode in it.barcodes }
                    .singleOrNull()
                    ?.id
            }
            .distinct()
            .take(2)
            .toList()
    }

    fun pendingPhotos() = db.dao().pendingCaptures()

    /**
     * Before the rows are removed, this document's counters are written to a tombstone. Imported
     * and exported flags take the larger of fresh and old values, while scan counts are added.
     * Example: old scansFile 5 plus 3 fresh scans gives 8. An existing tombstone with a different
     * INN/KPP is ignored. Documents without an INN produce no counters and so no tombstone.
     */
    fun deleteLocal(id: String) {
        db.runInTransaction {
            val local = decode(checkNotNull(db.dao().get(id)))
            // Statistics carries the counters forward. Preserve history-only counts that cannot
            // be recomputed after deleting rows.
            documentCounts(local)?.let { fresh ->
                val old = db.dao().tombstone(id)
                    ?.takeIf { it.inn == local.document.organizationInn && it.kpp == local.document.organizationKpp }
                db.dao().insertTombstone(
                    StatTombstone(
                        documentId = id,
                        inn = local.document.organizationInn,
                        kpp = local.document.organizationKpp,
                        importedFile = maxOf(fresh[0], old?.importedFile ?: 0),
                        importedCloud = maxOf(fresh[1], old?.importedCloud ?: 0),
                        exportedFile = maxOf(fresh[2], old?.exportedFile ?: 0),
                        exportedCloud = maxOf(fresh[3], old?.exportedCloud ?: 0),
                        scansFile = fresh[4] + (old?.scansFile ?: 0),
                        scansCloud = fresh[5] + (old?.scansCloud ?: 0)
                    )
                )
            }
            // Child rows go first, the document row last.
            db.dao().deleteEvents(id)
            db.dao().deleteRemovals(id)
            db.dao().deleteAllChunks(id)
            db.dao().deleteCaptures(id)
            db.dao().deletePhotoLinks(id)
            db.dao().deleteDocument(id)
        }
    }

    fun removals(id: String) = db.dao().removals(id)
    fun recoverSending() = db.dao().recoverSending()

    /**
     * Instant.parse throws on a time that is not an ISO-8601 instant, so the row is updated only
     * with a parseable timestamp.
     */
    fun markOpened(id: String, time: String) {
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            Instant.parse(time)
            db.dao().update(row.copy(lastOpenedAt = time))
        }
    }

    fun photos(id: String, lineId: String) = db.dao().photos(id, lineId)

    /**
     * The capture id is created before the transaction and returned to the caller. require throws
     * IllegalArgumentException when the line id is not in the document, and nothing is stored in
     * that case.
     */
    fun beginPhoto(id: String, lineId: String, time: String): String {
        val captureId = UUID.randomUUID().toString()
        db.runInTransaction {
            val document = decode(
                checkNotNull(db.dao().get(id))
            ).document
            require(document.lines.any { it.id == lineId })
            Instant.parse(time)
            db.dao().capture(PhotoCapture(captureId, id, lineId, time))
        }
        return captureId
    }

    fun pendingPhoto(captureId: String) = db.dao().capture(captureId)

    fun setPhotoOutput(captureId: String, contentUri: String) {
        db.runInTransaction {
            require(contentUri.startsWith("content://"))
            val capture = checkNotNull(db.dao().capture(captureId))
            db.dao().updateCapture(capture.copy(contentUri = contentUri))
        }
    }

    /**
     * If a URI was recorded earlier by setPhotoOutput, it must equal this one. The PhotoLink
     * insert and the capture removal share a transaction, so the capture is either still pending
     * or linked, never both.
     */
    fun completePhoto(captureId: String, contentUri: String, time: String): PhotoLink {
        require(contentUri.startsWith("content://"))
        Instant.parse(time)
        var result: PhotoLink? = null
        db.runInTransaction {
            val capture = checkNotNull(db.dao().capture(captureId))
            check(capture.contentUri == null || capture.contentUri == contentUri)
            result = PhotoLink(
                id = UUID.randomUUID().toString(),
                documentId = capture.documentId,
                lineId = capture.lineId,
                contentUri = contentUri,
                createdAt = time
            ).also {
                db.dao().photo(it)
                db.dao().removeCapture(captureId)
            }
        }
        return checkNotNull(result)
    }

    fun cancelPhoto(captureId: String) = db.dao().removeCapture(captureId)
    fun unlinkPhoto(photoId: String) = db.dao().unlinkPhoto(photoId)

    /**
     * Creates a gateway document whose document, assignment and state JSON live in the row.
     * maxResultBytes must lie in 1..3,145,728 and defaults to 2,097,152. Repeating the call with
     * equal data does nothing. A stored document that differs, or that is not a gateway document,
     * throws IllegalStateException, unlike importFile, which throws UserProblem.
     */
    fun importDocument(
        doc: Document,
        assignment: Assignment,
        gateway: String,
        maxResultBytes: Int = 2_097_152
    ) {
        db.runInTransaction {
            require(maxResultBytes in 1..3_145_728)
            check(doc.id == assignment.documentId)
            val old = db.dao().get(doc.id)
            if (old != null) {
                check(old.transport == "gateway")
                val decoded = decode(old)
                check(decoded.document == doc &&
                    decoded.assignment == assignment && decoded.gateway == gateway)
            } else {
                db.dao().insert(
                    DocumentRow(
                        id = doc.id,
                        documentJson = gson.toJson(doc),
                        assignmentJson = gson.toJson(assignment),
                        stateJson = gson.toJson(InventoryState(doc.lines)),
                        gateway = gateway,
                        status = "downloaded",
                        maxResultBytes = maxResultBytes
                    )
                )
            }
        }
    }

    /**
     * For file documents, the normalized barcode and the time are validated before state.scan
     * mutates anything, so a rejected value leaves no trace. Only a FOUND outcome saves state and
     * sets status in_progress, but an event is written for every outcome. Its lineId is filled
     * only when exactly one line matched.
     */
    fun scan(id: String, barcode: String, time: String, chosen: String? = null): ScanOutcome {
        var outcome = ScanOutcome(ScanKind.EMPTY)
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            val local = decode(row)
            // Validate before mutations.
            if (row.transport == "file") {
                XlsxWorkbook.legal(BarcodeRules.normalize(barcode))
                XlsxExchange.timestamp(time)
            }
            outcome = local.state.scan(barcode, time, chosen)
            if (outcome.kind == ScanKind.FOUND) {
                saveState(
                    row,
                    local.state,
                    "in_progress",
                    time
                )
            }
            db.dao().event(
                ScanEvent(
                    documentId = id,
                    // One SQLite column serves scanner statistics and export history.
                    kind = if (outcome.kind == ScanKind.FOUND) "KNOWN_SCAN" else outcome.kind.name,
                    barcode = BarcodeRules.normalize(barcode),
                    time = time,
                    lineId = if (outcome.kind == ScanKind.FOUND) outcome.lineIds.singleOrNull() else null
                )
            )
        }
        return outcome
    }

    /**
     * Only an EXTRA outcome saves the state and logs EXTRA_ADDED; any other outcome is returned
     * without writing anything.
     */
    fun addExtraExplicit(id: String, barcode: String, time: String): ScanOutcome {
        var outcome = ScanOutcome(ScanKind.EMPTY)
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            val state = decode(row).state
            if (row.transport == "file") {
                XlsxWorkbook.legal(BarcodeRules.normalize(barcode))
                XlsxExchange.timestamp(time)
            }
            outcome = state.addExtraExplicit(barcode, time)
            if (outcome.kind == ScanKind.EXTRA) {
                saveState(row, state, "in_progress", time)
                db.dao().event(ScanEvent(
                    documentId = id,
                    kind = "EXTRA_ADDED",
                    barcode = BarcodeRules.normalize(barcode),
                    time = time
                ))
            }
        }
        return outcome
    }

    /**
     * The CONFIRM event stores the confirmed line id in its barcode field. Status always becomes
     * in_progress.
     */
    fun confirm(id: String, line: String, quantity: String, comment: String, time: String) {
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            val state = decode(row).state
            if (row.transport == "file") {
                XlsxWorkbook.legal(comment)
                XlsxExchange.timestamp(time)
            }
            state.confirm(line, quantity, comment, time)
            saveState(row, state, "in_progress", time)
            db.dao().event(ScanEvent(documentId = id, kind = "CONFIRM", barcode = line, time = time))
        }
    }

    /**
     * Rejects comments over 4,000 characters and any change once a batch is frozen. single throws
     * unless exactly one extra has this barcode. The status is left unchanged, and lastEditedAt is
     * set to the current time rather than a caller-supplied one.
     */
    fun extraComment(id: String, barcode: String, comment: String) {
        db.runInTransaction {
            require(comment.length <= 4_000)
            val row = checkNotNull(db.dao().get(id))
            val state = decode(row).state
            check(state.batchId == null)
            if (row.transport == "file") XlsxWorkbook.legal(comment)
            state.extras.single { it.barcode == barcode }.comment = comment
            saveState(row, state, editedAt = TimeRules.timestamp(Instant.now()))
        }
    }

    /**
     * The removed extra's barcode, firstSeenAt and comment are copied into an ExtraRemovalEvent,
     * so they outlive its removal from the state. prepareFile later counts and exports these
     * removal rows.
     */
    fun removeExtra(id: String, barcode: String, time: String, confirmed: Boolean) {
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            val state = decode(row).state
            if (row.transport == "file") XlsxExchange.timestamp(time)
            val removed = state.removeExtra(barcode, confirmed)
            saveState(row, state, "in_progress", time)
            db.dao().removal(
                ExtraRemovalEvent(
                    documentId = id,
                    barcode = removed.barcode,
                    firstSeenAt = removed.firstSeenAt,
                    comment = removed.comment,
                    removedAt = time
                )
            )
            db.dao().event(
                ScanEvent(documentId = id, kind = "EXTRA_REMOVED", barcode = removed.barcode, time = time)
            )
        }
    }

    /**
     * Freezes a gateway document once. The first call creates a batch id, builds and size-checks
     * the payload, optionally renders an XLSX copy, freezes the state and sets status prepared.
     * Later calls rebuild nothing and return the frozen state, after re-checking the saved payload
     * against the limit. When the batch is already frozen, a passed maxResultBytes is used only
     * for that check and is not stored.
     */
    fun prepare(
        id: String,
        maxResultBytes: Int? = null,
        preparedAt: String? = null
    ): InventoryState {
        var result: InventoryState? = null
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            val local = decode(row)
            check(row.transport == "gateway")
            // A saved batch may already be larger than the current limit; it is reported, not rebuilt.
            local.state.batchPayload?.takeIf {
                // Example: a saved 2,500,000-byte payload with a limit of 2,097,152 throws
                // UserProblem. A null maxResultBytes falls back to the row's stored limit.
                it.toByteArray(Charsets.UTF_8).size > (maxResultBytes ?: row.maxResultBytes)
            }?.let { throw UserProblem(
                "Сохранённый пакет больше текущего лимита шлюза. " +
                    "Пакет сохранён; обратитесь к ответственному для восстановления лимита."
            ) }
            if (local.state.batchId == null) {
                val batch = UUID.randomUUID().toString()
                val effectiveMaximum = maxResultBytes ?: row.maxResultBytes
                val payload = ResultCodec.checkedPayload(
                    local.document,
                    local.assignment,
                    local.state,
                    batch,
                    effectiveMaximum
                )
                // The XLSX copy is stored with the frozen batch so later shares return the same bytes.
                var output: ByteArray? = null
                // Without an INN no XLSX copy is written; prepareShareResult refuses such
                // documents before it reaches prepare.
                if (local.document.organizationInn.isNotEmpty()) {
                    val resultAt = preparedAt ?: TimeRules.timestamp(Instant.now())
                    output = XlsxExchange.result(
                        local.document,
                        local.assignment,
                        local.employeeName.ifBlank { local.assignment.employeeId },
                        local.state,
                        db.dao().removals(id),
                        batch,
                        resultAt
                    )
                }
                // The output chunks, the frozen state and the status change all commit in the same
                // transaction.
                output?.let { putBytes(id, "output", it) }
                local.state.freeze(batch, payload)
                // Gateway rows keep state JSON in the row, so the update is written directly
                // rather than through saveState, and the effective limit is stored.
                db.dao().update(
                    row.copy(
                        stateJson = gson.toJson(local.state),
                        status = "prepared",
                        maxResultBytes = effectiveMaximum
                    )
                )
            }
            result = local.state
        }
        return checkNotNull(result)
    }

    /**
     * A frozen file document returns its stored output, so every share yields the same bytes.
     * Otherwise the rows the sheet will need are estimated first; a total above 1,048,576, the
     * XLSX row limit, throws UserProblem before anything is frozen.
     */
    fun prepareFile(id: String, time: String): ByteArray {
        var result: ByteArray? = null
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            check(row.transport == "file")
            val local = decode(row)
            if (local.state.batchId != null) {
                val output = bytes(id, "output")
                check(output.isNotEmpty())
                result = output
            } else {
                val batch = UUID.randomUUID().toString()
                // Example: 1,000 lines with 1,500 barcodes and 10 extras give 1,000 + 18 + 1,500 +
                // 10 = 2,528 rows, before removal rows are added.
                val baseRows = local.document.lines.size.toLong() + 18 +
                    local.document.lines.sumOf { it.barcodes.size } + local.state.extras.size
                if (baseRows + db.dao().removalCount(id) > 1_048_576) {
                    throw UserProblem(
                        "Полная история удаления превышает число строк XLSX. Данные сохранены; " +
                            "требуется помощь ответственного сотрудника."
                    )
                }
                val output = XlsxExchange.result(
                    local.document,
                    local.assignment,
                    row.employeeName,
                    local.state,
                    db.dao().removals(id),
                    batch,
                    time
                )
                // The state stores the literal "xlsx-v1" as its payload. The output chunks and
                // state are saved within this transaction.
                local.state.freeze(batch, "xlsx-v1")
                putBytes(id, "output", output)
                // No editedAt is passed, so lastEditedAt keeps its previous value while status
                // becomes prepared.
                saveState(row, local.state, status = "prepared")
                result = output
            }
        }
        return checkNotNull(result)
    }

    /**
     * Returns the XLSX copy stored with the frozen batch; file documents go through [prepareFile].
     */
    fun prepareShareResult(id: String, time: String): ByteArray {
        // File documents are delegated whole to prepareFile. Gateway documents need an INN, are
        // frozen by prepare, and then return the stored XLSX copy.
        val local = load(id)
        if (local.transport == "file") return prepareFile(id, time)
        if (local.document.organizationInn.isEmpty()) {
            throw UserProblem(
                "Для этого старого облачного документа не определён ИНН/КПП. " +
                    "Данные сохранены."
            )
        }
        // Freeze the batch before the copy is handed out.
        prepare(id, preparedAt = time)
        var result: ByteArray? = null
        db.runInTransaction {
            val output = bytes(id, "output")
            if (output.isEmpty()) {
                throw UserProblem(
                    "Сохранённый пакет не содержит XLSX-копию. Данные сохранены; обратитесь к ответственному сотруднику."
                )
            }
            // Only the first share writes a FILE_EXPORT event; documentCounts treats that event as
            // the exported-by-file flag.
            if (db.dao().events(id).none { it.kind == "FILE_EXPORT" }) {
                db.dao().event(ScanEvent(documentId = id, kind = "FILE_EXPORT", barcode = "", time = time))
            }
            result = output
        }
        return checkNotNull(result)
    }

    /**
     * File documents return their original source bytes; others are rendered as XLSX.
     */
    fun exportDocumentFile(id: String, time: String): ByteArray {
        // time is used only when rendering a gateway document; file documents return the stored
        // "source" chunks untouched.
        val local = load(id)
        if (local.transport == "file") return bytes(id, "source")
        return XlsxExchange.document(
            local.document,
            local.assignment,
            local.employeeName.ifBlank { local.assignment.employeeId },
            time
        )
    }

    /**
     * Counter layout: 0 imported by file, 1 imported from cloud, 2 exported by file, 3 exported to
     * cloud, 4 file scans, 5 cloud scans. Returns null without an INN. Example: a gateway document
     * with a frozen batch, a stored receipt, a FILE_EXPORT event and 7 KNOWN_SCAN events gives [0,
     * 1, 1, 1, 0, 7].
     */
    private fun documentCounts(local: LocalDocument): IntArray? {
        if (local.document.organizationInn.isEmpty()) return null
        val out = IntArray(6)
        val file = local.transport == "file"
        out[if (file) 0 else 1] = 1
        val history = events(local.document.id)
        if ((file && local.state.batchId != null) || history.any { it.kind == "FILE_EXPORT" }) {
            out[2] = 1
        }
        if (!file && local.state.batchId != null && local.receiptJson != null) {
            out[3] = 1
        }
        val scans = history.count { it.kind == "KNOWN_SCAN" || it.kind == "FOUND" }
        out[if (file) 4 else 5] = scans
        return out
    }

    /**
     * Totals counters per INN/KPP. Each live document is merged with its tombstone under the same
     * rules as deleteLocal, as long as the INN/KPP match. Tombstones whose document is gone, or
     * now has a different INN/KPP, are then added on their own, so each tombstone is counted once.
     */
    fun statistics(): List<OrganizationStats> {
        val totals = mutableMapOf<OrganizationKey, IntArray>()
        val all = all().associateBy { it.document.id }
        val tombstonesByDocument = db.dao().tombstones().associateBy { it.documentId }
        all.values.forEach { local ->
            val score = documentCounts(local) ?: return@forEach
            val key = OrganizationKey(local.document.organizationInn, local.document.organizationKpp)
            val sum = totals.getOrPut(key) { IntArray(6) }
            tombstonesByDocument[local.document.id]
                ?.takeIf { it.inn == key.inn && it.kpp == key.kpp }
                ?.let {
                    score[0] = maxOf(score[0], it.importedFile)
                    score[1] = maxOf(score[1], it.importedCloud)
                    score[2] = maxOf(score[2], it.exportedFile)
                    score[3] = maxOf(score[3], it.exportedCloud)
                    score[4] += it.scansFile
                    score[5] += it.scansCloud
                }
            score.indices.forEach {
                sum[it] += score[it]
            }
        }
        tombstonesByDocument.values
            .filterNot { all[it.documentId]?.let { local ->
                local.document.organizationInn == it.inn && local.document.organizationKpp == it.kpp
            } == true }
            .forEach { tombstone ->
                val key = OrganizationKey(tombstone.inn, tombstone.kpp)
                val sum = totals.getOrPut(key) { IntArray(6) }
                intArrayOf(
                    tombstone.importedFile,
                    tombstone.importedCloud,
                    tombstone.exportedFile,
                    tombstone.exportedCloud,
                    tombstone.scansFile,
                    tombstone.scansCloud
                ).forEachIndexed { index, value -> sum[index] += value }
            }
        // mutableMapOf keeps insertion order, so organizations appear in the order their keys were
        // first met.
        return totals.map { (key, value) ->
            OrganizationStats(key, value[0], value[1], value[2], value[3], value[4], value[5])
        }
    }

    /** Confirmation evidence must never precede the frozen export it describes. */
    fun confirmFileTransfer(id: String, time: String) {
        // Requires a frozen batch and a non-empty output, but does not check the transport. A
        // status already at gateway_received or bgu_applied is kept. firstTransferredAt is set
        // only on the first confirmation, while an event is written on every call.
        db.runInTransaction {
            Instant.parse(time)
            val row = checkNotNull(db.dao().get(id))
            check(decode(row).state.batchId != null)
            check(bytes(id, "output").isNotEmpty())
            val nextStatus = if (row.status == "gateway_received" ||
                row.status == "bgu_applied"
            ) row.status else "file_transferred"
            db.dao().update(
                row.copy(
                    status = nextStatus,
                    firstTransferredAt = row.firstTransferredAt ?: time
                )
            )
            db.dao().event(
                ScanEvent(documentId = id, kind = "FILE_TRANSFER_CONFIRMED", barcode = "", time = time)
            )
        }
    }

    /**
     * now is validated before the transaction. Each candidate row is tested by
     * ArchiveRules.eligible against its firstTransferredAt, and the method returns how many rows
     * were stamped with archivedAt.
     */
    fun archiveEligible(now: String): Int {
        Instant.parse(now)
        var count = 0
        db.runInTransaction {
            db.dao().archiveCandidates().forEach { row ->
                if (ArchiveRules.eligible(row.firstTransferredAt, now)) {
                    db.dao().update(row.copy(archivedAt = now))
                    count++
                }
            }
        }
        return count
    }

    fun markSending(id: String) {
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            check(row.transport == "gateway")
            // Only a frozen batch may be sent.
            check(decode(row).state.batchId != null)
            // Sending starts only from prepared or file_transferred; any other status throws
            // IllegalStateException.
            check(row.status == "prepared" ||
                row.status == "file_transferred")
            db.dao().update(row.copy(status = "sending"))
        }
    }

    /**
     * Does nothing unless the status is sending. It returns to file_transferred if a transfer was
     * ever recorded, otherwise to prepared.
     */
    fun failSending(id: String) {
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            check(row.transport == "gateway")
            if (row.status == "sending") {
                db.dao().update(
                    row.copy(
                        status = if (row.firstTransferredAt == null)
                            "prepared" else "file_transferred"
                    )
                )
            }
        }
    }

    /**
     * The receipt must name this document and its frozen batch id, with status gateway_received or
     * bgu_applied. bgu_applied is never downgraded. A bgu_applied receipt on a bgu_applied row
     * still replaces receiptJson. firstTransferredAt takes receipt.receivedAt only when it is
     * still null.
     */
    fun receipt(id: String, receipt: Receipt) {
        db.runInTransaction {
            val row = checkNotNull(db.dao().get(id))
            val local = decode(row)
            check(row.transport == "gateway")
            check(receipt.documentId == id && receipt.batchId == local.state.batchId)
            check(receipt.status in listOf("gateway_received", "bgu_applied"))
            // A delayed gateway-only response must not erase a receipt already applied by BGU.
            if (row.status == "bgu_applied" &&
                receipt.status == "gateway_received") return@runInTransaction
            val next = if (row.status == "bgu_applied") {
                "bgu_applied"
            } else receipt.status
            db.dao().update(
                row.copy(
                    status = next,
                    receiptJson = gson.toJson(receipt),
                    firstTransferredAt = row.firstTransferredAt ?: receipt.receivedAt
                )
            )
        }
    }
}
