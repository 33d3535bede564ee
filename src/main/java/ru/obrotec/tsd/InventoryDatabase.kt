/*
 * Opens the Room database that stores inventory data and upgrades older on-disk schemas in steps
 * up to version 4. The abstract class exposes one DAO, and open builds the database under a
 * default file name and registers three migrations. Room chains them by their start and end
 * versions, so a version-1 file runs 1→2, then 2→3, then 3→4. Each migration only creates tables
 * and indexes or adds columns, so rows already stored are kept.
 */
package ru.obrotec.tsd

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

abstract class InventoryDatabase : RoomDatabase() {
    abstract fun dao(): InventoryDao
    companion object {
        /**
         * Creates the extra_removals table and an index on documentId; IF NOT EXISTS lets the
         * statements run on a database that already has them.
         */
        private val Migration1To2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS extra_removals (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, documentId TEXT NOT NULL, barcode TEXT NOT NULL, firstSeenAt TEXT NOT NULL, comment TEXT NOT NULL, removedAt TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_extra_removals_documentId ON extra_removals (documentId)")
            }
        }
        private val Migration2To3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires a non-null default when ADD COLUMN declares NOT NULL. Documents
                // that already exist get transport 'gateway' and an empty string in each new text
                // column.
                db.execSQL("ALTER TABLE documents ADD COLUMN transport TEXT NOT NULL DEFAULT 'gateway'")
                db.execSQL("ALTER TABLE documents ADD COLUMN sourceFileName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE documents ADD COLUMN sourceSha256 TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE documents ADD COLUMN employeeName TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE documents ADD COLUMN sourceCreatedAt TEXT NOT NULL DEFAULT ''")
                // The composite key (documentId, kind, position) allows one payload per position
                // for each kind of each document.
                db.execSQL("CREATE TABLE IF NOT EXISTS file_chunks (documentId TEXT NOT NULL, kind TEXT NOT NULL, position INTEGER NOT NULL, payload BLOB NOT NULL, PRIMARY KEY(documentId,kind,position))")
            }
        }
        private val Migration3To4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns are nullable with a NULL default, so rows written before version 4
                // hold NULL in each of them.
                db.execSQL("ALTER TABLE documents ADD COLUMN lastOpenedAt TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE documents ADD COLUMN lastEditedAt TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE documents ADD COLUMN firstTransferredAt TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE documents ADD COLUMN archivedAt TEXT DEFAULT NULL")
                db.execSQL("ALTER TABLE events ADD COLUMN lineId TEXT DEFAULT NULL")
                db.execSQL("CREATE TABLE IF NOT EXISTS photo_captures (id TEXT NOT NULL PRIMARY KEY, documentId TEXT NOT NULL, lineId TEXT NOT NULL, createdAt TEXT NOT NULL, contentUri TEXT)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_photo_captures_documentId ON photo_captures (documentId)")
                db.execSQL("CREATE TABLE IF NOT EXISTS photo_links (id TEXT NOT NULL PRIMARY KEY, documentId TEXT NOT NULL, lineId TEXT NOT NULL, contentUri TEXT NOT NULL, createdAt TEXT NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_photo_links_documentId ON photo_links (documentId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_photo_links_documentId_lineId ON photo_links (documentId, lineId)")
                // documentId is the primary key, so this table holds at most one row per document.
                db.execSQL("CREATE TABLE IF NOT EXISTS stat_tombstones (documentId TEXT NOT NULL PRIMARY KEY, inn TEXT NOT NULL, kpp TEXT NOT NULL, importedFile INTEGER NOT NULL, importedCloud INTEGER NOT NULL, exportedFile INTEGER NOT NULL, exportedCloud INTEGER NOT NULL, scansFile INTEGER NOT NULL, scansCloud INTEGER NOT NULL)")
            }
        }
        /**
         * Passing applicationContext keeps the database from holding on to the caller's context,
         * such as an activity.
         */
        fun open(context: Context, name: String = "inventory.db"): InventoryDatabase = Room.databaseBuilder(
            context.applicationContext,
            InventoryDatabase::class.java,
            name
        ).addMigrations(Migration1To2, Migration2To3, Migration3To4)
            .build()
    }
}
