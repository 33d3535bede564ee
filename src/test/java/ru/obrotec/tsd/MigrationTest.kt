/*
 * Builds a version 1 database by hand with raw SQL, holding one document row and one scan event,
 * then opens it through InventoryDatabase. The test checks that the file comes out at version 4
 * with the old row readable and the store still able to scan. Setting user_version to 1 is what
 * makes opening the file run the upgrade from version 1.
 */
package ru.obrotec.tsd

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obrotec.tsd.Fixtures.DOC_ID
import ru.obrotec.tsd.Fixtures.context
import ru.obrotec.tsd.Fixtures.io

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun versionOneFileIsMigratedToFourAndStaysUsable() {
        val doc = Fixtures.document()
        val gson = ResultCodec.gson
        val file = context.getDatabasePath("v1.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE IF NOT EXISTS documents (id TEXT NOT NULL PRIMARY KEY, documentJson TEXT NOT NULL, assignmentJson TEXT NOT NULL, stateJson TEXT NOT NULL, gateway TEXT NOT NULL, status TEXT NOT NULL, receiptJson TEXT, maxResultBytes INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, documentId TEXT NOT NULL, kind TEXT NOT NULL, barcode TEXT NOT NULL, time TEXT NOT NULL)")
            // SQLite keeps the schema version in user_version, and the open compares it with the
            // database's current version.
            db.execSQL("PRAGMA user_version=1")
            db.execSQL(
                "INSERT INTO documents VALUES (?, ?, ?, ?, ?, ?, NULL, ?)",
                arrayOf(DOC_ID, gson.toJson(doc), gson.toJson(Fixtures.assignment()), gson.toJson(InventoryState(doc.lines)), "https://gateway.local", "in_progress", 1_000_000),
            )
            // Version 1 events have no line id column, so this event carries only its barcode.
            db.execSQL("INSERT INTO events (documentId, kind, barcode, time) VALUES (?, 'KNOWN_SCAN', '222', '2026-12-02T08:00:00Z')", arrayOf(DOC_ID))
        }
        // Opening runs the upgrade on the worker thread, because the database refuses the main
        // thread.
        val database = io { InventoryDatabase.open(context, "v1.db") }
        val store = InventoryStore(database, context.cacheDir)
        io {
            val local = store.load(DOC_ID)
            assertEquals(4, database.openHelper.readableDatabase.version)
            // The migrated row gets transport "gateway", while status and gateway are carried over
            // from the old columns.
            assertEquals(listOf("gateway", "in_progress", "https://gateway.local"), listOf(local.transport, local.status, local.gateway))
            assertEquals(doc, local.document)
            assertEquals(1_000_000, local.maxResultBytes)
            // lastOpenedAt is absent in version 1, so it reads as null.
            assertNull(local.lastOpenedAt)
            // The old event has no line id; its barcode names exactly one line.
            assertEquals(listOf("L2"), store.recentScannedLineIds(DOC_ID))
            // A new scan after the upgrade is matched by barcode to L1 and counted.
            assertEquals(ScanOutcome(ScanKind.FOUND, listOf("L1")), store.scan(DOC_ID, "111", "2026-12-02T09:00:00Z"))
            assertEquals(listOf("KNOWN_SCAN", "KNOWN_SCAN"), store.events(DOC_ID).map { it.kind })
            assertEquals(listOf("L1", "L2"), store.recentScannedLineIds(DOC_ID))
            // One scan of 111 sets L1's actual quantity to 1.
            assertEquals("1", store.load(DOC_ID).state.lines[0].actualQuantity)
        }
    }
}
