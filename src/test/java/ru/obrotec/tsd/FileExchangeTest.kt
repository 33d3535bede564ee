/*
 * Exercises the document store's file exchange under Robolectric. Documents are imported from xlsx
 * bytes or as gateway documents, then scanned, confirmed and edited. Result workbooks are prepared
 * and frozen, shared through FileShare intents, and the transfers confirmed. Store calls run
 * inside Fixtures.io. Results are read back with XlsxWorkbook.read, with rows picked by the row
 * type in their first cell. Column positions for LINE, EXTRA, REMOVAL and META rows are checked by
 * index. Shared files are read back through the content resolver, as a receiving app would read
 * them.
 */
package ru.obrotec.tsd

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obrotec.tsd.Fixtures.DEVICE
import ru.obrotec.tsd.Fixtures.DOC_ID
import ru.obrotec.tsd.Fixtures.context
import ru.obrotec.tsd.Fixtures.document
import ru.obrotec.tsd.Fixtures.documentFile
import ru.obrotec.tsd.Fixtures.io

@RunWith(RobolectricTestRunner::class)
class FileExchangeTest {
    private val store = Fixtures.store()
    /**
     * A second document id, used where a test needs another document next to DOC_ID.
     */
    private val otherId = "1e2d3c4b-5a69-4788-9766-554433221100"

    // FileProvider caches its roots statically, and each Robolectric test has another filesDir.
    @Before
    fun forgetFileProviderRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Builds an ISO UTC timestamp on a fixed day; t(9) gives "2026-12-02T09:00:00Z", and later
     * hours stand for later events.
     */
    private fun t(hour: Int) = "2026-12-02T%02d:00:00Z".format(hour)

    /** The shared file's bytes, read back as a receiving app would. */
    private fun shared(intent: Intent): ByteArray {
        // A shared result must be an ACTION_SEND intent whose stream URI uses the app's
        // FileProvider authority and carries a read grant; otherwise the receiving app could not
        // open it.
        assertEquals(Intent.ACTION_SEND, intent.action)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.obrotec.tsd.files", uri.authority)
        assertTrue("read grant", intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }

    /**
     * Reads the workbook with no second argument and keeps the rows whose first cell equals the
     * given type, such as "LINE" or "META".
     */
    private fun rows(bytes: ByteArray, type: String) = XlsxWorkbook.read(bytes, null).filter { it[0] == type }

    @Test
    fun importedFileLoadsBackAndOnlyAnIdenticalReimportIsAccepted() = io<Unit> {
        val bytes = documentFile()
        assertEquals(DOC_ID, store.importFile(bytes, "Ведомость.xlsx", DEVICE))
        val local = store.load(DOC_ID)
        assertEquals(document(), local.document)
        assertEquals(Fixtures.assignment(), local.assignment)
        // A file import records transport "file", status "downloaded", the employee name and the
        // original file name.
        assertEquals(listOf("file", "downloaded", "Петров П. П.", "Ведомость.xlsx"), listOf(local.transport, local.status, local.employeeName, local.sourceFileName))
        store.scan(DOC_ID, "111", t(9))
        // Reimporting identical bytes under another name returns the same id. It keeps status
        // in_progress, the scanned quantity "1" and the first file name, so scans are not lost.
        assertEquals(DOC_ID, store.importFile(bytes, "Копия.xlsx", DEVICE))
        val again = store.load(DOC_ID)
        assertEquals(listOf("in_progress", "1", "Ведомость.xlsx"), listOf(again.status, again.state.lines[0].actualQuantity, again.sourceFileName))
        val text = "Этот документ уже сохранён с другим назначением, снимком или способом обмена. Текущие отметки сохранены."
        // Only the title differs, yet the import is refused with the "already saved" text, and
        // both the stored title and the scan survive.
        val changed = documentFile(document(title = "Другая опись"))
        assertEquals(text, assertThrows(UserProblem::class.java) { store.importFile(changed, "Ведомость.xlsx", DEVICE) }.text)
        assertEquals(document().title, store.load(DOC_ID).document.title)
        assertEquals("1", store.load(DOC_ID).state.lines[0].actualQuantity)
        // The same document already held as a gateway document is refused too.
        val gateway = document(otherId)
        // The same text refuses a file import of a document already held through the gateway.
        store.importDocument(gateway, Fixtures.assignment(gateway), "https://gateway.local")
        assertEquals(text, assertThrows(UserProblem::class.java) { store.importFile(documentFile(gateway), "Ведомость.xlsx", DEVICE) }.text)
    }

    @Test
    fun fileResultIsPreparedSharedAndTransferConfirmed() = io<Unit> {
        val id = store.importFile(documentFile(), "Ведомость.xlsx", DEVICE)
        // L2 is confirmed with quantity 1 and a comment, while L1 stays untouched and is expected
        // as false, 0 and blank cells.
        store.confirm(id, "L2", "1", "Нет ножки", t(9))
        store.addExtraExplicit(id, "X1", t(10))
        store.addExtraExplicit(id, "X2", t(10))
        store.extraComment(id, "X2", "Ошибка")
        // X2 is added, commented and then removed with confirmation, so it leaves the EXTRA rows
        // and appears as a REMOVAL row with reason EXTRA_REMOVED and removal time t(11).
        store.removeExtra(id, "X2", t(11), confirmed = true)
        val result = store.prepareShareResult(id, t(12))
        val batch = store.load(id).state.batchId!!
        assertEquals("prepared", store.load(id).status)
        // LINE rows are keyed by the code in column 3, and columns 10 to 13 hold the flag, the
        // quantity, the time and the comment.
        val lines = rows(result, "LINE").associate { it[3] to it.subList(10, 14) }
        assertEquals(listOf("true", "1", t(9), "Нет ножки"), lines["L2"])
        assertEquals(listOf("false", "0", "", ""), lines["L1"])
        assertEquals(listOf(listOf("X1", "", t(10))), rows(result, "EXTRA").map { listOf(8, 13, 14).map(it::get) })
        assertEquals(listOf(listOf("X2", "Ошибка", t(10), "EXTRA_REMOVED", t(11))), rows(result, "REMOVAL").map { listOf(8, 13, 14, 15, 16).map(it::get) })
        val meta = rows(result, "META").associate { it[1] to it[2] }
        assertEquals(listOf("result", batch, t(12), DEVICE), listOf(meta["kind"], meta["batch_id"], meta["created_at"], meta["device_id"]))
        // Once frozen, a later prepare returns the same bytes, and further scans throw
        // IllegalStateException.
        assertArrayEquals("a frozen batch returns the same bytes", result, store.prepareShareResult(id, t(13)))
        assertThrows(IllegalStateException::class.java) { store.scan(id, "111", t(13)) }
        assertArrayEquals(result, shared(FileShare.sendIntent(context, batch, result)))
        // Confirming twice leaves status file_transferred with the first time t(14) as
        // firstTransferredAt.
        store.confirmFileTransfer(id, t(14))
        store.confirmFileTransfer(id, t(15))
        val local = store.load(id)
        assertEquals(listOf("file_transferred", t(14)), listOf(local.status, local.firstTransferredAt))
    }

    @Test
    fun gatewayDocumentResultFreezesItAndNeedsAnInn() = io<Unit> {
        store.importDocument(document(), Fixtures.assignment(), "https://gateway.local")
        store.scan(DOC_ID, "111", t(9))
        val result = store.prepareShareResult(DOC_ID, t(10))
        val local = store.load(DOC_ID)
        assertEquals("prepared", local.status)
        assertEquals(local.state.batchId, rows(result, "META").single { it[1] == "batch_id" }[2])
        // Scanning "111" marks line L1, so its flag column reads "true".
        assertEquals("true", rows(result, "LINE").single { it[3] == "L1" }[10])
        assertArrayEquals(result, store.prepareShareResult(DOC_ID, t(11)))
        // Two prepares produce only one FILE_EXPORT event, since the second returns the frozen
        // result.
        assertEquals(1, store.events(DOC_ID).count { it.kind == "FILE_EXPORT" })
        // A gateway document with empty INN and KPP cannot get a result. The refusal keeps the
        // data and leaves the document unfrozen with no batch id.
        val old = document(otherId).copy(organizationInn = "", organizationKpp = "")
        store.importDocument(old, Fixtures.assignment(old), "https://gateway.local")
        val problem = assertThrows(UserProblem::class.java) { store.prepareShareResult(otherId, t(12)) }
        assertEquals("Для этого старого облачного документа не определён ИНН/КПП. Данные сохранены.", problem.text)
        assertNull("not frozen", store.load(otherId).state.batchId)
    }

    @Test
    fun gatewayDocumentWithoutInnExportsAVersionOneFileThatImportsBack() = io<Unit> {
        // The older shape has no INN, KPP, document type, header fields or card fields; exporting
        // it and reading it back must give an equal document.
        val old = document().let { d -> d.copy(organization = "ORG-1", organizationInn = "", organizationKpp = "", documentType = "",
            headerFields = emptyMap(), lines = d.lines.take(2).map { it.copy(cardFields = emptyMap()) }) }
        store.importDocument(old, Fixtures.assignment(old), "https://gateway.local")
        val exported = store.exportDocumentFile(DOC_ID, t(10))
        assertEquals(old, XlsxExchange.readDocument(exported, DEVICE).document)
    }

    @Test
    fun documentExportReturnsTheSourceAndSharedCopiesAreDeleted() = io<Unit> {
        val bytes = documentFile()
        val id = store.importFile(bytes, "Ведомость.xlsx", DEVICE)
        store.scan(id, "111", t(9))
        // Even after a scan, exporting the document gives back exactly the imported bytes.
        val exported = store.exportDocumentFile(id, t(10))
        assertArrayEquals(bytes, exported)
        assertArrayEquals(bytes, shared(FileShare.documentIntent(context, id, exported)))
        val result = store.prepareFile(id, t(11))
        val batch = store.load(id).state.batchId!!
        shared(FileShare.sendIntent(context, batch, result))
        val directory = File(context.filesDir, "shared-results")
        // Sharing writes copies named after the document id and the batch id into
        // filesDir/shared-results.
        assertEquals(setOf("Ведомость-$id.xlsx", "Результат-$batch.xlsx"), directory.list()!!.toSet())
        // An upper-cased id is refused with IllegalArgumentException, while the exact id and batch
        // delete both copies and leave the directory empty.
        assertThrows(IllegalArgumentException::class.java) { FileShare.deleteCopies(context, id.uppercase(), null) }
        FileShare.deleteCopies(context, id, batch)
        assertEquals(emptyList<String>(), directory.list()!!.toList())
    }
}
