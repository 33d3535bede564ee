package ru.obrotec.tsd;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of InventoryDatabase, in the form Room's annotation processor generates for
 * room-runtime 2.6.x. Room.databaseBuilder(...).build() loads this class by name
 * (ru.obrotec.tsd.InventoryDatabase_Impl). The schema is version 4. A fresh file is created by
 * createAllTables, an older file is brought to version 4 by the migrations registered in
 * InventoryDatabase.open(), and in both cases onValidateSchema checks the result against the
 * same expected tables, so the CREATE statements here must stay in step with those migrations.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InventoryDatabase_Impl extends InventoryDatabase {
  private volatile InventoryDao _inventoryDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only a brand-new file runs these statements. Every DEFAULT clause repeats the one the
        // matching migration uses, so a fresh file and a migrated file report the same defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS `documents` (`id` TEXT NOT NULL, `documentJson` TEXT NOT NULL, `assignmentJson` TEXT NOT NULL, `stateJson` TEXT NOT NULL, `gateway` TEXT NOT NULL, `status` TEXT NOT NULL, `receiptJson` TEXT, `maxResultBytes` INTEGER NOT NULL, `transport` TEXT NOT NULL DEFAULT 'gateway', `sourceFileName` TEXT NOT NULL DEFAULT '', `sourceSha256` TEXT NOT NULL DEFAULT '', `employeeName` TEXT NOT NULL DEFAULT '', `sourceCreatedAt` TEXT NOT NULL DEFAULT '', `lastOpenedAt` TEXT DEFAULT NULL, `lastEditedAt` TEXT DEFAULT NULL, `firstTransferredAt` TEXT DEFAULT NULL, `archivedAt` TEXT DEFAULT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `documentId` TEXT NOT NULL, `kind` TEXT NOT NULL, `barcode` TEXT NOT NULL, `time` TEXT NOT NULL, `lineId` TEXT DEFAULT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `extra_removals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `documentId` TEXT NOT NULL, `barcode` TEXT NOT NULL, `firstSeenAt` TEXT NOT NULL, `comment` TEXT NOT NULL, `removedAt` TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_extra_removals_documentId` ON `extra_removals` (`documentId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `file_chunks` (`documentId` TEXT NOT NULL, `kind` TEXT NOT NULL, `position` INTEGER NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`documentId`, `kind`, `position`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_captures` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `lineId` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `contentUri` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_captures_documentId` ON `photo_captures` (`documentId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `photo_links` (`id` TEXT NOT NULL, `documentId` TEXT NOT NULL, `lineId` TEXT NOT NULL, `contentUri` TEXT NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_links_documentId` ON `photo_links` (`documentId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_links_documentId_lineId` ON `photo_links` (`documentId`, `lineId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `stat_tombstones` (`documentId` TEXT NOT NULL, `inn` TEXT NOT NULL, `kpp` TEXT NOT NULL, `importedFile` INTEGER NOT NULL, `importedCloud` INTEGER NOT NULL, `exportedFile` INTEGER NOT NULL, `exportedCloud` INTEGER NOT NULL, `scansFile` INTEGER NOT NULL, `scansCloud` INTEGER NOT NULL, PRIMARY KEY(`documentId`))");
        // The identity hash stored here is the one RoomOpenHelper checks on every later open. It
        // must be changed together with the schema, or opening an existing file fails.
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6fa38c039a88d2a2fdb032f220d3ed3d')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `documents`");
        db.execSQL("DROP TABLE IF EXISTS `events`");
        db.execSQL("DROP TABLE IF EXISTS `extra_removals`");
        db.execSQL("DROP TABLE IF EXISTS `file_chunks`");
        db.execSQL("DROP TABLE IF EXISTS `photo_captures`");
        db.execSQL("DROP TABLE IF EXISTS `photo_links`");
        db.execSQL("DROP TABLE IF EXISTS `stat_tombstones`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Runs after the migrations of an upgrade (and for a file without room_master_table). The
      // expected default values follow what SQLite reports for the DEFAULT clauses: 'gateway' and
      // '' for the columns Migration2To3 adds, NULL for the nullable columns Migration3To4 adds.
      // A column with a null expected default is not compared on its default at all.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsDocuments = new HashMap<String, TableInfo.Column>(17);
        _columnsDocuments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("documentJson", new TableInfo.Column("documentJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("assignmentJson", new TableInfo.Column("assignmentJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("stateJson", new TableInfo.Column("stateJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("gateway", new TableInfo.Column("gateway", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("receiptJson", new TableInfo.Column("receiptJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("maxResultBytes", new TableInfo.Column("maxResultBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("transport", new TableInfo.Column("transport", "TEXT", true, 0, "'gateway'", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("sourceFileName", new TableInfo.Column("sourceFileName", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("sourceSha256", new TableInfo.Column("sourceSha256", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("employeeName", new TableInfo.Column("employeeName", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("sourceCreatedAt", new TableInfo.Column("sourceCreatedAt", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("lastOpenedAt", new TableInfo.Column("lastOpenedAt", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("lastEditedAt", new TableInfo.Column("lastEditedAt", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("firstTransferredAt", new TableInfo.Column("firstTransferredAt", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        _columnsDocuments.put("archivedAt", new TableInfo.Column("archivedAt", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDocuments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDocuments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDocuments = new TableInfo("documents", _columnsDocuments, _foreignKeysDocuments, _indicesDocuments);
        final TableInfo _existingDocuments = TableInfo.read(db, "documents");
        if (!_infoDocuments.equals(_existingDocuments)) {
          return new RoomOpenHelper.ValidationResult(false, "documents(ru.obrotec.tsd.DocumentRow).\n"
                  + " Expected:\n" + _infoDocuments + "\n"
                  + " Found:\n" + _existingDocuments);
        }
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(6);
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("barcode", new TableInfo.Column("barcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("time", new TableInfo.Column("time", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("lineId", new TableInfo.Column("lineId", "TEXT", false, 0, "NULL", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(db, "events");
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "events(ru.obrotec.tsd.ScanEvent).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsExtraRemovals = new HashMap<String, TableInfo.Column>(6);
        _columnsExtraRemovals.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraRemovals.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraRemovals.put("barcode", new TableInfo.Column("barcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraRemovals.put("firstSeenAt", new TableInfo.Column("firstSeenAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraRemovals.put("comment", new TableInfo.Column("comment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraRemovals.put("removedAt", new TableInfo.Column("removedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysExtraRemovals = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesExtraRemovals = new HashSet<TableInfo.Index>(1);
        _indicesExtraRemovals.add(new TableInfo.Index("index_extra_removals_documentId", false, Arrays.asList("documentId"), Arrays.asList("ASC")));
        final TableInfo _infoExtraRemovals = new TableInfo("extra_removals", _columnsExtraRemovals, _foreignKeysExtraRemovals, _indicesExtraRemovals);
        final TableInfo _existingExtraRemovals = TableInfo.read(db, "extra_removals");
        if (!_infoExtraRemovals.equals(_existingExtraRemovals)) {
          return new RoomOpenHelper.ValidationResult(false, "extra_removals(ru.obrotec.tsd.ExtraRemovalEvent).\n"
                  + " Expected:\n" + _infoExtraRemovals + "\n"
                  + " Found:\n" + _existingExtraRemovals);
        }
        final HashMap<String, TableInfo.Column> _columnsFileChunks = new HashMap<String, TableInfo.Column>(4);
        _columnsFileChunks.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileChunks.put("kind", new TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileChunks.put("position", new TableInfo.Column("position", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileChunks.put("payload", new TableInfo.Column("payload", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileChunks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileChunks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileChunks = new TableInfo("file_chunks", _columnsFileChunks, _foreignKeysFileChunks, _indicesFileChunks);
        final TableInfo _existingFileChunks = TableInfo.read(db, "file_chunks");
        if (!_infoFileChunks.equals(_existingFileChunks)) {
          return new RoomOpenHelper.ValidationResult(false, "file_chunks(ru.obrotec.tsd.FileChunk).\n"
                  + " Expected:\n" + _infoFileChunks + "\n"
                  + " Found:\n" + _existingFileChunks);
        }
        final HashMap<String, TableInfo.Column> _columnsPhotoCaptures = new HashMap<String, TableInfo.Column>(5);
        _columnsPhotoCaptures.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoCaptures.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoCaptures.put("lineId", new TableInfo.Column("lineId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoCaptures.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoCaptures.put("contentUri", new TableInfo.Column("contentUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoCaptures = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoCaptures = new HashSet<TableInfo.Index>(1);
        _indicesPhotoCaptures.add(new TableInfo.Index("index_photo_captures_documentId", false, Arrays.asList("documentId"), Arrays.asList("ASC")));
        final TableInfo _infoPhotoCaptures = new TableInfo("photo_captures", _columnsPhotoCaptures, _foreignKeysPhotoCaptures, _indicesPhotoCaptures);
        final TableInfo _existingPhotoCaptures = TableInfo.read(db, "photo_captures");
        if (!_infoPhotoCaptures.equals(_existingPhotoCaptures)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_captures(ru.obrotec.tsd.PhotoCapture).\n"
                  + " Expected:\n" + _infoPhotoCaptures + "\n"
                  + " Found:\n" + _existingPhotoCaptures);
        }
        final HashMap<String, TableInfo.Column> _columnsPhotoLinks = new HashMap<String, TableInfo.Column>(5);
        _columnsPhotoLinks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoLinks.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoLinks.put("lineId", new TableInfo.Column("lineId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoLinks.put("contentUri", new TableInfo.Column("contentUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotoLinks.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotoLinks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotoLinks = new HashSet<TableInfo.Index>(2);
        _indicesPhotoLinks.add(new TableInfo.Index("index_photo_links_documentId", false, Arrays.asList("documentId"), Arrays.asList("ASC")));
        _indicesPhotoLinks.add(new TableInfo.Index("index_photo_links_documentId_lineId", false, Arrays.asList("documentId", "lineId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPhotoLinks = new TableInfo("photo_links", _columnsPhotoLinks, _foreignKeysPhotoLinks, _indicesPhotoLinks);
        final TableInfo _existingPhotoLinks = TableInfo.read(db, "photo_links");
        if (!_infoPhotoLinks.equals(_existingPhotoLinks)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_links(ru.obrotec.tsd.PhotoLink).\n"
                  + " Expected:\n" + _infoPhotoLinks + "\n"
                  + " Found:\n" + _existingPhotoLinks);
        }
        final HashMap<String, TableInfo.Column> _columnsStatTombstones = new HashMap<String, TableInfo.Column>(9);
        _columnsStatTombstones.put("documentId", new TableInfo.Column("documentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("inn", new TableInfo.Column("inn", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("kpp", new TableInfo.Column("kpp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("importedFile", new TableInfo.Column("importedFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("importedCloud", new TableInfo.Column("importedCloud", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("exportedFile", new TableInfo.Column("exportedFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("exportedCloud", new TableInfo.Column("exportedCloud", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("scansFile", new TableInfo.Column("scansFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStatTombstones.put("scansCloud", new TableInfo.Column("scansCloud", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStatTombstones = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStatTombstones = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStatTombstones = new TableInfo("stat_tombstones", _columnsStatTombstones, _foreignKeysStatTombstones, _indicesStatTombstones);
        final TableInfo _existingStatTombstones = TableInfo.read(db, "stat_tombstones");
        if (!_infoStatTombstones.equals(_existingStatTombstones)) {
          return new RoomOpenHelper.ValidationResult(false, "stat_tombstones(ru.obrotec.tsd.StatTombstone).\n"
                  + " Expected:\n" + _infoStatTombstones + "\n"
                  + " Found:\n" + _existingStatTombstones);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6fa38c039a88d2a2fdb032f220d3ed3d", "a169d2e42315dd851f619a49762ec82a");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "documents","events","extra_removals","file_chunks","photo_captures","photo_links","stat_tombstones");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `documents`");
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `extra_removals`");
      _db.execSQL("DELETE FROM `file_chunks`");
      _db.execSQL("DELETE FROM `photo_captures`");
      _db.execSQL("DELETE FROM `photo_links`");
      _db.execSQL("DELETE FROM `stat_tombstones`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(InventoryDao.class, InventoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // There are no auto-migrations: every schema step is a manual Migration in InventoryDatabase.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // The DAO is created on first use and then shared. The volatile field plus the synchronized
  // re-check make sure concurrent callers all get the same instance.
  @Override
  public InventoryDao dao() {
    if (_inventoryDao != null) {
      return _inventoryDao;
    } else {
      synchronized(this) {
        if(_inventoryDao == null) {
          _inventoryDao = new InventoryDao_Impl(this);
        }
        return _inventoryDao;
      }
    }
  }
}
