/*
 * Writes XLSX bytes as private copies in a shared-results folder under app storage, wraps each
 * copy in a send intent, and deletes the copies again. Both intent builders delegate to
 * shareIntent and differ only in filename prefix and label. deleteCopies must use the same folder
 * and prefixes to find what shareIntent wrote. Every id must be a canonical UUID before it becomes
 * part of a filename.
 */
package ru.obrotec.tsd

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.AtomicFile
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

object FileShare {
    fun deleteCopies(context: Context, documentId: String, batchId: String?) {
        // Round-tripping through UUID rejects any id that is not in canonical lowercase form: an
        // uppercase id parses but fails the require, so a name can never carry path pieces.
        val id = UUID.fromString(documentId).toString()
        require(id == documentId)
        batchId?.let { require(UUID.fromString(it).toString() == it) }
        val directory = File(context.filesDir, "shared-results")
        // The .bak and .new names are the side files AtomicFile can leave beside the base file.
        listOfNotNull(
            "Ведомость-$id.xlsx",
            batchId?.let { "Результат-$it.xlsx" },
        ).flatMap { base -> listOf(base, "$base.bak", "$base.new") }.forEach { name ->
                    val file = File(directory, name)
                    if (file.exists() && !file.delete()) {
                        throw UserProblem("Не удалось удалить локальную копию XLSX: $name")
                    }
                }
    }

    fun sendIntent(context: Context, batch: String, bytes: ByteArray): Intent =
        shareIntent(context, batch, bytes, "Результат", "Результат инвентаризации")

    fun documentIntent(context: Context, documentId: String, bytes: ByteArray): Intent =
        shareIntent(context, documentId, bytes, "Ведомость", "Ведомость инвентаризации")

    private fun shareIntent(
        context: Context,
        id: String,
        bytes: ByteArray,
        prefix: String,
        label: String,
    ): Intent {
        require(UUID.fromString(id).toString() == id)
        val directory = File(context.filesDir, "shared-results")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw UserProblem("Не удалось подготовить файл для передачи. Пакет сохранён; повторите «Поделиться».")
        }
        val atomic = AtomicFile(File(directory, "$prefix-$id.xlsx"))
        // A missing or unreadable previous copy is simply rewritten.
        val current = try {
            atomic.openRead().use { XlsxWorkbook.readInput(it) }
        } catch (error: IOException) {
            null
        } catch (error: UserProblem) {
            null
        }
        // The rewrite is skipped when the previous copy read back equals the new bytes, and a null
        // current never matches.
        if (!bytes.contentEquals(current)) {
            val output = atomic.startWrite()
            try {
                output.write(bytes)
                atomic.finishWrite(output)
            } catch (error: Exception) {
                // failWrite drops the partial file, so the previous copy stays as it was.
                atomic.failWrite(output)
                throw error
            }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", atomic.baseFile)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newUri(context.contentResolver, label, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
