/*
 * Validates inventory results and serializes them to a JSON string. checkedPayload first rejects
 * bad extra barcodes, then builds the JSON through payload and rejects it if its UTF-8 size
 * exceeds limit. Both kinds of failure are raised as UserProblem with a message meant for the
 * user. payload writes its keys in fixed insertion order through linked maps and the shared gson
 * instance.
 */
package ru.obrotec.tsd

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object ResultCodec {
    /**
     * serializeNulls keeps keys such as confirmed_at or comment present as null rather than
     * dropping them, and disabling HTML escaping writes characters like < or & literally.
     */
    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    @Throws(UserProblem::class)
    fun checkedPayload(
        doc: Document,
        assignment: Assignment,
        state: InventoryState,
        batch: String,
        limit: Int
    ): String {
        val extraBarcodes = state.extras.map(Extra::barcode)
        // Planned codes are normalized, so an extra matching a line barcode after normalization is
        // still caught.
        val planned = state.lines.flatMap(Line::barcodes)
            .map(BarcodeRules::normalize)
            .toSet()
        // An extra fails if it is empty, is not already in normalized form, is longer than 1024
        // characters, or equals a planned code.
        val invalidBarcode = extraBarcodes.any { item ->
            item.isEmpty() || item != BarcodeRules.normalize(item) || item.length > 1024 || item in planned
        }
        // Duplicates are detected by comparing counts: for example, [a, b, a] has 2 distinct
        // values versus 3 entries.
        if (invalidBarcode || extraBarcodes.distinct().size != extraBarcodes.size) {
            throw UserProblem("Проверьте список «Лишние объекты»: удалите повторные коды, коды строк документа или коды с пробелами по краям. Записи об удалении сохраняются, отметки остаются доступными для редактирования.")
        }
        val value = payload(doc, assignment, state, batch)
        // The size is counted in UTF-8 bytes, not characters, so each Cyrillic letter counts as 2
        // bytes.
        val bytes = value.toByteArray(Charsets.UTF_8).size
        if (bytes > limit) {
            throw UserProblem("Результаты превышают разрешённый размер. Сократите комментарии или подтвердите удаление ненужных позиций в «Лишних объектах» и повторите. Отметки остаются доступными для редактирования.")
        }
        return value
    }

    fun payload(doc: Document, assignment: Assignment, state: InventoryState, batch: String): String =
        gson.toJson(linkedMapOf(
            "schema_version" to 1,
            "batch_id" to batch,
            "assignment_id" to assignment.id,
            "document_id" to doc.id,
            "document_revision" to doc.revision,
            "snapshot_hash" to doc.hash,
            "lines" to state.lines.map { line -> linkedMapOf(
                "line_id" to line.id,
                "found" to line.found,
                "actual_quantity" to line.actualQuantity,
                "confirmed_at" to line.confirmedAt,
                "comment" to line.comment
            ) },
            "extras" to state.extras.map { extra -> linkedMapOf(
                "barcode" to extra.barcode,
                "first_seen_at" to extra.firstSeenAt,
                "comment" to extra.comment
            ) }
        ))
}
