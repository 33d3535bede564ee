/*
 * Stores and reads inventory documents and the rows hung off them in an SQLite database through
 * Room: scan events, extra-removal records, ordered file chunks, photo captures, photo links and
 * per-document statistic tombstones. The constructor builds each insert adapter, the two update
 * adapters and the fixed SQL statements once, and the methods reuse them on every call. Each write
 * method runs its statement in a transaction that commits only if the statement returns without
 * throwing. Each read binds its arguments to a pooled query, maps cursor columns by name into
 * entity constructors, and closes the cursor and releases the query in a finally block. Deleting a
 * document row here does not touch its events, removals, chunks, captures or links; each of those
 * tables has its own delete method keyed by document id, and callers pick which to run.
 */
package ru.obrotec.tsd;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements InventoryDao over a single RoomDatabase; all methods block the calling thread and
 * none of them hold state between calls beyond the reusable adapters and statements below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InventoryDao_Impl implements InventoryDao {
  // Database every method works against; writes open and close their transactions on it, and reads
  // pass it to DBUtil.query.
  private final RoomDatabase __db;

  // Inserts a full documents row with INSERT OR ABORT, so a row whose id already exists fails with
  // a constraint error instead of being overwritten; use update for existing rows.
  private final EntityInsertionAdapter<DocumentRow> __insertionAdapterOfDocumentRow;

  // Inserts scan events; the key is sent through nullif so an id of 0 becomes NULL and the
  // database picks the key.
  private final EntityInsertionAdapter<ScanEvent> __insertionAdapterOfScanEvent;

  // Inserts extra-removal records with the same nullif key rule as scan events.
  private final EntityInsertionAdapter<ExtraRemovalEvent> __insertionAdapterOfExtraRemovalEvent;

  // Inserts file chunk rows; this table has no id column, so chunks are told apart only by
  // document id, kind and position.
  private final EntityInsertionAdapter<FileChunk> __insertionAdapterOfFileChunk;

  // Inserts photo captures whose string id comes from the caller, and whose content URI may still
  // be missing.
  private final EntityInsertionAdapter<PhotoCapture> __insertionAdapterOfPhotoCapture;

  // Inserts photo links; unlike captures, the content URI is bound as a required string.
  private final EntityInsertionAdapter<PhotoLink> __insertionAdapterOfPhotoLink;

  // Inserts statistic tombstones with INSERT OR REPLACE, so writing one that conflicts with an
  // existing row replaces it instead of failing.
  private final EntityInsertionAdapter<StatTombstone> __insertionAdapterOfStatTombstone;

  // Rewrites every column of a documents row, matched by its id.
  private final EntityDeletionOrUpdateAdapter<DocumentRow> __updateAdapterOfDocumentRow;

  // Rewrites every column of a photo_captures row, matched by its id.
  private final EntityDeletionOrUpdateAdapter<PhotoCapture> __updateAdapterOfPhotoCapture;

  // Moves documents left in the 'sending' status back to a resting status; see recoverSending.
  private final SharedSQLiteStatement __preparedStmtOfRecoverSending;

  // Deletes the chunks of one kind for one document, leaving other kinds of that document in
  // place.
  private final SharedSQLiteStatement __preparedStmtOfClearChunks;

  // Deletes one photo capture by its own id, not by document id.
  private final SharedSQLiteStatement __preparedStmtOfRemoveCapture;

  // Deletes one photo link by its own id, not by document id.
  private final SharedSQLiteStatement __preparedStmtOfUnlinkPhoto;

  // The statements from here to the document delete each remove every row of one table that
  // belongs to a given document id.
  private final SharedSQLiteStatement __preparedStmtOfDeleteEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRemovals;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllChunks;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCaptures;

  private final SharedSQLiteStatement __preparedStmtOfDeletePhotoLinks;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDocument;

  // Builds all adapters and statements against the passed database; none of them runs SQL until a
  // method uses it.
  public InventoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Parameter numbers in bind must follow the column order in the INSERT text below; adding a
    // column means changing both and the three readers of documents rows.
    this.__insertionAdapterOfDocumentRow = new EntityInsertionAdapter<DocumentRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seventeen columns and seventeen placeholders, bound 1 to 17 in this exact order.
        return "INSERT OR ABORT INTO `documents` (`id`,`documentJson`,`assignmentJson`,`stateJson`,`gateway`,`status`,`receiptJson`,`maxResultBytes`,`transport`,`sourceFileName`,`sourceSha256`,`employeeName`,`sourceCreatedAt`,`lastOpenedAt`,`lastEditedAt`,`firstTransferredAt`,`archivedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DocumentRow entity) {
        // Only receiptJson and the four time stamps from lastOpenedAt on are checked for null; the
        // other text fields go straight to bindString and so must be present.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDocumentJson());
        statement.bindString(3, entity.getAssignmentJson());
        statement.bindString(4, entity.getStateJson());
        statement.bindString(5, entity.getGateway());
        statement.bindString(6, entity.getStatus());
        // A missing receipt is stored as SQL NULL and comes back as null in all, get and
        // archiveCandidates.
        if (entity.getReceiptJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReceiptJson());
        }
        // Bound as a long here, but every reader takes it back with getInt, so it round-trips as
        // an int.
        statement.bindLong(8, entity.getMaxResultBytes());
        statement.bindString(9, entity.getTransport());
        statement.bindString(10, entity.getSourceFileName());
        statement.bindString(11, entity.getSourceSha256());
        statement.bindString(12, entity.getEmployeeName());
        statement.bindString(13, entity.getSourceCreatedAt());
        // The four time stamps that follow are optional; each is stored as NULL when absent, and
        // archiveCandidates and recoverSending test these NULLs.
        if (entity.getLastOpenedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLastOpenedAt());
        }
        if (entity.getLastEditedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastEditedAt());
        }
        if (entity.getFirstTransferredAt() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getFirstTransferredAt());
        }
        if (entity.getArchivedAt() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getArchivedAt());
        }
      }
    };
    // Scan event inserts; the numeric id is the only non-text key among these entities.
    this.__insertionAdapterOfScanEvent = new EntityInsertionAdapter<ScanEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, the SQLite way to ask for an auto-assigned
        // rowid key; any other id is stored as given and aborts if it already exists.
        return "INSERT OR ABORT INTO `events` (`id`,`documentId`,`kind`,`barcode`,`time`,`lineId`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ScanEvent entity) {
        // Bound first so it lines up with nullif in the first placeholder; an entity built with id
        // 0 gets a database-chosen id.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getDocumentId());
        statement.bindString(3, entity.getKind());
        statement.bindString(4, entity.getBarcode());
        statement.bindString(5, entity.getTime());
        // A scan event may have no line id; it is stored as NULL and read back as null in events.
        if (entity.getLineId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLineId());
        }
      }
    };
    // Extra-removal inserts follow the same id rule as scan events, but all five text fields are
    // bound as required.
    this.__insertionAdapterOfExtraRemovalEvent = new EntityInsertionAdapter<ExtraRemovalEvent>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same nullif(?, 0) key handling as the events table: 0 means let the database choose.
        return "INSERT OR ABORT INTO `extra_removals` (`id`,`documentId`,`barcode`,`firstSeenAt`,`comment`,`removedAt`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ExtraRemovalEvent entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getDocumentId());
        statement.bindString(3, entity.getBarcode());
        statement.bindString(4, entity.getFirstSeenAt());
        statement.bindString(5, entity.getComment());
        statement.bindString(6, entity.getRemovedAt());
      }
    };
    // File chunk inserts take the raw payload bytes as a blob.
    this.__insertionAdapterOfFileChunk = new EntityInsertionAdapter<FileChunk>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Four columns with no key placeholder; chunks(id, kind) later returns these rows sorted
        // by position.
        return "INSERT OR ABORT INTO `file_chunks` (`documentId`,`kind`,`position`,`payload`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FileChunk entity) {
        statement.bindString(1, entity.getDocumentId());
        statement.bindString(2, entity.getKind());
        statement.bindLong(3, entity.getPosition());
        // The payload array is bound as a blob and read back with getBlob, byte for byte.
        statement.bindBlob(4, entity.getPayload());
      }
    };
    // Photo capture inserts; the id is a caller-chosen string, so reusing one aborts the insert.
    this.__insertionAdapterOfPhotoCapture = new EntityInsertionAdapter<PhotoCapture>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `photo_captures` (`id`,`documentId`,`lineId`,`createdAt`,`contentUri`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhotoCapture entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDocumentId());
        statement.bindString(3, entity.getLineId());
        statement.bindString(4, entity.getCreatedAt());
        // The content URI may be absent at insert time and stored as NULL; updateCapture can write
        // it later because it rebinds this column.
        if (entity.getContentUri() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getContentUri());
        }
      }
    };
    // Photo link inserts; all five fields are bound as required strings.
    this.__insertionAdapterOfPhotoLink = new EntityInsertionAdapter<PhotoLink>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `photo_links` (`id`,`documentId`,`lineId`,`contentUri`,`createdAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhotoLink entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDocumentId());
        statement.bindString(3, entity.getLineId());
        statement.bindString(4, entity.getContentUri());
        statement.bindString(5, entity.getCreatedAt());
      }
    };
    // Tombstone inserts; the two text fields are followed by six integer counters.
    this.__insertionAdapterOfStatTombstone = new EntityInsertionAdapter<StatTombstone>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means calling insertTombstone again for an existing row overwrites it, which
        // makes repeated writes for the same document idempotent.
        return "INSERT OR REPLACE INTO `stat_tombstones` (`documentId`,`inn`,`kpp`,`importedFile`,`importedCloud`,`exportedFile`,`exportedCloud`,`scansFile`,`scansCloud`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StatTombstone entity) {
        statement.bindString(1, entity.getDocumentId());
        statement.bindString(2, entity.getInn());
        statement.bindString(3, entity.getKpp());
        // The six counters are bound as long and read back with getInt in tombstone and
        // tombstones.
        statement.bindLong(4, entity.getImportedFile());
        statement.bindLong(5, entity.getImportedCloud());
        statement.bindLong(6, entity.getExportedFile());
        statement.bindLong(7, entity.getExportedCloud());
        statement.bindLong(8, entity.getScansFile());
        statement.bindLong(9, entity.getScansCloud());
      }
    };
    // Update adapter for documents; the statement sets all seventeen columns and filters on the id
    // in the eighteenth placeholder.
    this.__updateAdapterOfDocumentRow = new EntityDeletionOrUpdateAdapter<DocumentRow>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // UPDATE OR ABORT with WHERE id = ?; a row whose id is not in the table matches nothing
        // and the call changes nothing without error.
        return "UPDATE OR ABORT `documents` SET `id` = ?,`documentJson` = ?,`assignmentJson` = ?,`stateJson` = ?,`gateway` = ?,`status` = ?,`receiptJson` = ?,`maxResultBytes` = ?,`transport` = ?,`sourceFileName` = ?,`sourceSha256` = ?,`employeeName` = ?,`sourceCreatedAt` = ?,`lastOpenedAt` = ?,`lastEditedAt` = ?,`firstTransferredAt` = ?,`archivedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DocumentRow entity) {
        // The SET part repeats the insert binding order exactly, so placeholders 1 to 17 here
        // match the insert adapter's.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDocumentJson());
        statement.bindString(3, entity.getAssignmentJson());
        statement.bindString(4, entity.getStateJson());
        statement.bindString(5, entity.getGateway());
        statement.bindString(6, entity.getStatus());
        if (entity.getReceiptJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getReceiptJson());
        }
        statement.bindLong(8, entity.getMaxResultBytes());
        statement.bindString(9, entity.getTransport());
        statement.bindString(10, entity.getSourceFileName());
        statement.bindString(11, entity.getSourceSha256());
        statement.bindString(12, entity.getEmployeeName());
        statement.bindString(13, entity.getSourceCreatedAt());
        if (entity.getLastOpenedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getLastOpenedAt());
        }
        if (entity.getLastEditedAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastEditedAt());
        }
        if (entity.getFirstTransferredAt() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getFirstTransferredAt());
        }
        if (entity.getArchivedAt() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getArchivedAt());
        }
        // The WHERE id is bound from the same getId as placeholder 1, so an update never changes a
        // row's id, it only rewrites the other columns.
        statement.bindString(18, entity.getId());
      }
    };
    // Update adapter for photo captures; five SET columns plus the id in the sixth placeholder.
    this.__updateAdapterOfPhotoCapture = new EntityDeletionOrUpdateAdapter<PhotoCapture>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on id and rewrites all columns, including a content URI that was NULL at insert.
        return "UPDATE OR ABORT `photo_captures` SET `id` = ?,`documentId` = ?,`lineId` = ?,`createdAt` = ?,`contentUri` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhotoCapture entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDocumentId());
        statement.bindString(3, entity.getLineId());
        statement.bindString(4, entity.getCreatedAt());
        if (entity.getContentUri() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getContentUri());
        }
        // WHERE id uses the same getId as the SET id, so the capture keeps its key.
        statement.bindString(6, entity.getId());
      }
    };
    // Shared statement with no arguments, run by recoverSending.
    this.__preparedStmtOfRecoverSending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows in 'sending' change: a row with firstTransferredAt set becomes
        // 'file_transferred', one without it becomes 'prepared'. For example, two rows in
        // 'sending', one with a transfer time and one without, end up as 'file_transferred' and
        // 'prepared'; rows in any other status keep it.
        final String _query = "UPDATE documents SET status=CASE WHEN firstTransferredAt IS NOT NULL THEN 'file_transferred' ELSE 'prepared' END WHERE status='sending'";
        return _query;
      }
    };
    // Two-argument delete; document id goes in placeholder 1 and kind in placeholder 2.
    this.__preparedStmtOfClearChunks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only the chunks matching both document id and kind, so chunks of another kind
        // for the same document survive.
        final String _query = "DELETE FROM file_chunks WHERE documentId=? AND kind=?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveCapture = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keyed by the capture's own id; other captures of the same document are kept.
        final String _query = "DELETE FROM photo_captures WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUnlinkPhoto = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Keyed by the link's own id; other links of the same line are kept.
        final String _query = "DELETE FROM photo_links WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEvents = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every scan event of one document.
        final String _query = "DELETE FROM events WHERE documentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteRemovals = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every extra-removal record of one document.
        final String _query = "DELETE FROM extra_removals WHERE documentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllChunks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes chunks of every kind for one document, unlike clearChunks.
        final String _query = "DELETE FROM file_chunks WHERE documentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCaptures = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every photo capture of one document.
        final String _query = "DELETE FROM photo_captures WHERE documentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePhotoLinks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every photo link of one document.
        final String _query = "DELETE FROM photo_links WHERE documentId=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteDocument = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only the documents row; the tables cleared above are left as they are unless
        // their own methods run.
        final String _query = "DELETE FROM documents WHERE id=?";
        return _query;
      }
    };
  }

  // Inserts a new document; a duplicate id throws and the transaction rolls back, so nothing is
  // written.
  @Override
  public void insert(final DocumentRow row) {
    // Throws if called from within a transaction opened through Room's suspending API, since this
    // blocking code would deadlock or run outside it.
    __db.assertNotSuspendingTransaction();
    // Begin, mark successful, then end: if the insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDocumentRow.insert(row);
      // Reached only when the insert returned; inside a caller's own transaction this marks just
      // the nested part, and the outer commit still decides.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Stores one scan event; pass id 0 to have the database assign its key.
  @Override
  public void event(final ScanEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScanEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Stores one extra-removal record; pass id 0 to have the database assign its key.
  @Override
  public void removal(final ExtraRemovalEvent event) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfExtraRemovalEvent.insert(event);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts the whole list in one transaction, so if any chunk fails none of the list is kept; an
  // empty list inserts nothing and commits.
  @Override
  public void chunks(final List<FileChunk> chunks) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The list overload loops over the chunks with the same prepared INSERT for each one.
      __insertionAdapterOfFileChunk.insert(chunks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Stores a new photo capture; a capture id already in the table aborts and rolls back.
  @Override
  public void capture(final PhotoCapture capture) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhotoCapture.insert(capture);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Stores a new photo link; a link id already in the table aborts and rolls back.
  @Override
  public void photo(final PhotoLink photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPhotoLink.insert(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes a tombstone, replacing any row it conflicts with rather than failing.
  @Override
  public void insertTombstone(final StatTombstone row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfStatTombstone.insert(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites an existing document by id; handle returns the number of changed rows, which is
  // dropped, so an unknown id is silently a no-op.
  @Override
  public void update(final DocumentRow row) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfDocumentRow.handle(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites an existing capture by id; as with update, an unknown id changes nothing and raises
  // nothing.
  @Override
  public void updateCapture(final PhotoCapture capture) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPhotoCapture.handle(capture);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Resets every document stuck in 'sending' in one statement; safe to run when no row is in that
  // status, since it then updates nothing.
  @Override
  public void recoverSending() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction and handed back in the outer finally,
    // so it is returned even when the update or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRecoverSending.acquire();
    try {
      __db.beginTransaction();
      try {
        // One UPDATE covers all matching rows, so the status switch in the SQL is applied row by
        // row inside a single transaction.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRecoverSending.release(_stmt);
    }
  }

  // Clears one kind of chunk for one document, for example before chunks writes a new set of that
  // kind.
  @Override
  public void clearChunks(final String id, final String kind) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out this statement for the current call; it must be released before another
    // call on this DAO can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearChunks.acquire();
    int _argIndex = 1;
    // Arguments are bound before the transaction starts, in the placeholder order of the DELETE
    // text: id first, kind second.
    _stmt.bindString(_argIndex, id);
    _argIndex = 2;
    _stmt.bindString(_argIndex, kind);
    try {
      __db.beginTransaction();
      try {
        // Deletes zero or more rows; a document or kind with no chunks is not an error.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearChunks.release(_stmt);
    }
  }

  // Deletes a single capture; an unknown id deletes nothing.
  @Override
  public void removeCapture(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveCapture.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfRemoveCapture.release(_stmt);
    }
  }

  // Deletes a single photo link; an unknown id deletes nothing.
  @Override
  public void unlinkPhoto(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUnlinkPhoto.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUnlinkPhoto.release(_stmt);
    }
  }

  // Clears all scan events of a document; the document row itself is untouched.
  @Override
  public void deleteEvents(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEvents.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteEvents.release(_stmt);
    }
  }

  // Clears all extra-removal records of a document; removalCount returns 0 afterwards.
  @Override
  public void deleteRemovals(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRemovals.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteRemovals.release(_stmt);
    }
  }

  // Clears chunks of every kind for a document in one statement.
  @Override
  public void deleteAllChunks(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllChunks.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAllChunks.release(_stmt);
    }
  }

  // Clears all photo captures tied to a document, pending or not.
  @Override
  public void deleteCaptures(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCaptures.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteCaptures.release(_stmt);
    }
  }

  // Clears all photo links tied to a document, across all its lines.
  @Override
  public void deletePhotoLinks(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhotoLinks.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeletePhotoLinks.release(_stmt);
    }
  }

  // Deletes the document row; an id that is not stored deletes nothing and throws nothing.
  @Override
  public void deleteDocument(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDocument.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteDocument.release(_stmt);
    }
  }

  // Returns every document ordered by id as the database compares the stored values; an empty
  // table gives an empty list, never null.
  @Override
  @NonNull
  public List<DocumentRow> all() {
    final String _sql = "SELECT * FROM documents ORDER BY id";
    // Pooled query with zero argument slots; it goes back to the pool through release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false skips copying the cursor into memory and null passes no cancellation signal; the read
    // runs without opening a transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once before the loop; a missing column throws at
      // this point instead of returning wrong values.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "documentJson");
      final int _cursorIndexOfAssignmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "assignmentJson");
      final int _cursorIndexOfStateJson = CursorUtil.getColumnIndexOrThrow(_cursor, "stateJson");
      final int _cursorIndexOfGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptJson");
      final int _cursorIndexOfMaxResultBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResultBytes");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfSourceFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFileName");
      final int _cursorIndexOfSourceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSha256");
      final int _cursorIndexOfEmployeeName = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeName");
      final int _cursorIndexOfSourceCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCreatedAt");
      final int _cursorIndexOfLastOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAt");
      final int _cursorIndexOfLastEditedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedAt");
      final int _cursorIndexOfFirstTransferredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "firstTransferredAt");
      final int _cursorIndexOfArchivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "archivedAt");
      // getCount sizes the list up front, so it holds exactly one entry per returned row.
      final List<DocumentRow> _result = new ArrayList<DocumentRow>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DocumentRow _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDocumentJson;
        _tmpDocumentJson = _cursor.getString(_cursorIndexOfDocumentJson);
        final String _tmpAssignmentJson;
        _tmpAssignmentJson = _cursor.getString(_cursorIndexOfAssignmentJson);
        final String _tmpStateJson;
        _tmpStateJson = _cursor.getString(_cursorIndexOfStateJson);
        final String _tmpGateway;
        _tmpGateway = _cursor.getString(_cursorIndexOfGateway);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpReceiptJson;
        // The five nullable columns are checked with isNull first so a stored NULL becomes a Java
        // null; the other text columns are read directly.
        if (_cursor.isNull(_cursorIndexOfReceiptJson)) {
          _tmpReceiptJson = null;
        } else {
          _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
        }
        final int _tmpMaxResultBytes;
        _tmpMaxResultBytes = _cursor.getInt(_cursorIndexOfMaxResultBytes);
        final String _tmpTransport;
        _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        final String _tmpSourceFileName;
        _tmpSourceFileName = _cursor.getString(_cursorIndexOfSourceFileName);
        final String _tmpSourceSha256;
        _tmpSourceSha256 = _cursor.getString(_cursorIndexOfSourceSha256);
        final String _tmpEmployeeName;
        _tmpEmployeeName = _cursor.getString(_cursorIndexOfEmployeeName);
        final String _tmpSourceCreatedAt;
        _tmpSourceCreatedAt = _cursor.getString(_cursorIndexOfSourceCreatedAt);
        final String _tmpLastOpenedAt;
        if (_cursor.isNull(_cursorIndexOfLastOpenedAt)) {
          _tmpLastOpenedAt = null;
        } else {
          _tmpLastOpenedAt = _cursor.getString(_cursorIndexOfLastOpenedAt);
        }
        final String _tmpLastEditedAt;
        if (_cursor.isNull(_cursorIndexOfLastEditedAt)) {
          _tmpLastEditedAt = null;
        } else {
          _tmpLastEditedAt = _cursor.getString(_cursorIndexOfLastEditedAt);
        }
        final String _tmpFirstTransferredAt;
        if (_cursor.isNull(_cursorIndexOfFirstTransferredAt)) {
          _tmpFirstTransferredAt = null;
        } else {
          _tmpFirstTransferredAt = _cursor.getString(_cursorIndexOfFirstTransferredAt);
        }
        final String _tmpArchivedAt;
        if (_cursor.isNull(_cursorIndexOfArchivedAt)) {
          _tmpArchivedAt = null;
        } else {
          _tmpArchivedAt = _cursor.getString(_cursorIndexOfArchivedAt);
        }
        // Constructor arguments follow the same field order as the insert binding; changing the
        // order here without changing DocumentRow would swap fields silently.
        _item = new DocumentRow(_tmpId,_tmpDocumentJson,_tmpAssignmentJson,_tmpStateJson,_tmpGateway,_tmpStatus,_tmpReceiptJson,_tmpMaxResultBytes,_tmpTransport,_tmpSourceFileName,_tmpSourceSha256,_tmpEmployeeName,_tmpSourceCreatedAt,_tmpLastOpenedAt,_tmpLastEditedAt,_tmpFirstTransferredAt,_tmpArchivedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor closed and query released on every path, including when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one document by id; returns null when no row matches.
  @Override
  public DocumentRow get(final String id) {
    final String _sql = "SELECT * FROM documents WHERE id=?";
    // One argument slot, filled with the id below before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "documentJson");
      final int _cursorIndexOfAssignmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "assignmentJson");
      final int _cursorIndexOfStateJson = CursorUtil.getColumnIndexOrThrow(_cursor, "stateJson");
      final int _cursorIndexOfGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptJson");
      final int _cursorIndexOfMaxResultBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResultBytes");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfSourceFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFileName");
      final int _cursorIndexOfSourceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSha256");
      final int _cursorIndexOfEmployeeName = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeName");
      final int _cursorIndexOfSourceCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCreatedAt");
      final int _cursorIndexOfLastOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAt");
      final int _cursorIndexOfLastEditedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedAt");
      final int _cursorIndexOfFirstTransferredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "firstTransferredAt");
      final int _cursorIndexOfArchivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "archivedAt");
      final DocumentRow _result;
      // Only the first row is read; with id as the filter there is at most one in normal use.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDocumentJson;
        _tmpDocumentJson = _cursor.getString(_cursorIndexOfDocumentJson);
        final String _tmpAssignmentJson;
        _tmpAssignmentJson = _cursor.getString(_cursorIndexOfAssignmentJson);
        final String _tmpStateJson;
        _tmpStateJson = _cursor.getString(_cursorIndexOfStateJson);
        final String _tmpGateway;
        _tmpGateway = _cursor.getString(_cursorIndexOfGateway);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpReceiptJson;
        if (_cursor.isNull(_cursorIndexOfReceiptJson)) {
          _tmpReceiptJson = null;
        } else {
          _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
        }
        final int _tmpMaxResultBytes;
        _tmpMaxResultBytes = _cursor.getInt(_cursorIndexOfMaxResultBytes);
        final String _tmpTransport;
        _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        final String _tmpSourceFileName;
        _tmpSourceFileName = _cursor.getString(_cursorIndexOfSourceFileName);
        final String _tmpSourceSha256;
        _tmpSourceSha256 = _cursor.getString(_cursorIndexOfSourceSha256);
        final String _tmpEmployeeName;
        _tmpEmployeeName = _cursor.getString(_cursorIndexOfEmployeeName);
        final String _tmpSourceCreatedAt;
        _tmpSourceCreatedAt = _cursor.getString(_cursorIndexOfSourceCreatedAt);
        final String _tmpLastOpenedAt;
        if (_cursor.isNull(_cursorIndexOfLastOpenedAt)) {
          _tmpLastOpenedAt = null;
        } else {
          _tmpLastOpenedAt = _cursor.getString(_cursorIndexOfLastOpenedAt);
        }
        final String _tmpLastEditedAt;
        if (_cursor.isNull(_cursorIndexOfLastEditedAt)) {
          _tmpLastEditedAt = null;
        } else {
          _tmpLastEditedAt = _cursor.getString(_cursorIndexOfLastEditedAt);
        }
        final String _tmpFirstTransferredAt;
        if (_cursor.isNull(_cursorIndexOfFirstTransferredAt)) {
          _tmpFirstTransferredAt = null;
        } else {
          _tmpFirstTransferredAt = _cursor.getString(_cursorIndexOfFirstTransferredAt);
        }
        final String _tmpArchivedAt;
        if (_cursor.isNull(_cursorIndexOfArchivedAt)) {
          _tmpArchivedAt = null;
        } else {
          _tmpArchivedAt = _cursor.getString(_cursorIndexOfArchivedAt);
        }
        _result = new DocumentRow(_tmpId,_tmpDocumentJson,_tmpAssignmentJson,_tmpStateJson,_tmpGateway,_tmpStatus,_tmpReceiptJson,_tmpMaxResultBytes,_tmpTransport,_tmpSourceFileName,_tmpSourceSha256,_tmpEmployeeName,_tmpSourceCreatedAt,_tmpLastOpenedAt,_tmpLastEditedAt,_tmpFirstTransferredAt,_tmpArchivedAt);
      } else {
        // No row means null, so callers must check the result before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a document's scan events ordered by their numeric id; a document with none gives an
  // empty list.
  @Override
  @NonNull
  public List<ScanEvent> events(final String id) {
    final String _sql = "SELECT * FROM events WHERE documentId=? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
      final List<ScanEvent> _result = new ArrayList<ScanEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ScanEvent _item;
        final long _tmpId;
        // The id is read as a long, matching the key assigned when the event was stored with id 0.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final String _tmpBarcode;
        _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
        final String _tmpTime;
        _tmpTime = _cursor.getString(_cursorIndexOfTime);
        final String _tmpLineId;
        // A NULL line id becomes a Java null, the same value event stored.
        if (_cursor.isNull(_cursorIndexOfLineId)) {
          _tmpLineId = null;
        } else {
          _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
        }
        _item = new ScanEvent(_tmpId,_tmpDocumentId,_tmpKind,_tmpBarcode,_tmpTime,_tmpLineId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns a document's extra-removal records ordered by numeric id.
  @Override
  @NonNull
  public List<ExtraRemovalEvent> removals(final String id) {
    final String _sql = "SELECT * FROM extra_removals WHERE documentId=? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
      final int _cursorIndexOfFirstSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAt");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfRemovedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "removedAt");
      // No column here is null-checked, since removal always binds all six values as non-null.
      final List<ExtraRemovalEvent> _result = new ArrayList<ExtraRemovalEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ExtraRemovalEvent _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpBarcode;
        _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
        final String _tmpFirstSeenAt;
        _tmpFirstSeenAt = _cursor.getString(_cursorIndexOfFirstSeenAt);
        final String _tmpComment;
        _tmpComment = _cursor.getString(_cursorIndexOfComment);
        final String _tmpRemovedAt;
        _tmpRemovedAt = _cursor.getString(_cursorIndexOfRemovedAt);
        _item = new ExtraRemovalEvent(_tmpId,_tmpDocumentId,_tmpBarcode,_tmpFirstSeenAt,_tmpComment,_tmpRemovedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts a document's extra-removal records without loading them.
  @Override
  public long removalCount(final String id) {
    final String _sql = "SELECT COUNT(*) FROM extra_removals WHERE documentId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // COUNT(*) always yields one row, so the 0 branch only covers a cursor that unexpectedly has
      // none; a document with no records gives 0 from the query itself.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one kind of chunks for a document sorted by position; chunks stored at positions 2, 0
  // and 1 come back as 0, 1, 2, ready to be joined in that order.
  @Override
  @NonNull
  public List<FileChunk> chunks(final String id, final String kind) {
    final String _sql = "SELECT * FROM file_chunks WHERE documentId=? AND kind=? ORDER BY position";
    // Two argument slots: document id first, kind second, matching the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    _argIndex = 2;
    _statement.bindString(_argIndex, kind);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
      final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final List<FileChunk> _result = new ArrayList<FileChunk>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FileChunk _item;
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpKind;
        _tmpKind = _cursor.getString(_cursorIndexOfKind);
        final int _tmpPosition;
        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
        final byte[] _tmpPayload;
        // getBlob returns the stored bytes of the payload as they were given to chunks.
        _tmpPayload = _cursor.getBlob(_cursorIndexOfPayload);
        _item = new FileChunk(_tmpDocumentId,_tmpKind,_tmpPosition,_tmpPayload);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches one photo capture by its own id, or null when none exists.
  @Override
  public PhotoCapture capture(final String id) {
    final String _sql = "SELECT * FROM photo_captures WHERE id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfContentUri = CursorUtil.getColumnIndexOrThrow(_cursor, "contentUri");
      final PhotoCapture _result;
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpLineId;
        _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final String _tmpContentUri;
        // A capture whose content URI was never set comes back with a null URI.
        if (_cursor.isNull(_cursorIndexOfContentUri)) {
          _tmpContentUri = null;
        } else {
          _tmpContentUri = _cursor.getString(_cursorIndexOfContentUri);
        }
        _result = new PhotoCapture(_tmpId,_tmpDocumentId,_tmpLineId,_tmpCreatedAt,_tmpContentUri);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every photo capture of every document, oldest first by createdAt.
  @Override
  @NonNull
  public List<PhotoCapture> pendingCaptures() {
    // createdAt is text, so the sort is a text comparison; it matches time order only when all
    // values use the same fixed-width format.
    final String _sql = "SELECT * FROM photo_captures ORDER BY createdAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfContentUri = CursorUtil.getColumnIndexOrThrow(_cursor, "contentUri");
      // An empty table gives an empty list; nothing here filters by document or by URI.
      final List<PhotoCapture> _result = new ArrayList<PhotoCapture>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoCapture _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpLineId;
        _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        final String _tmpContentUri;
        if (_cursor.isNull(_cursorIndexOfContentUri)) {
          _tmpContentUri = null;
        } else {
          _tmpContentUri = _cursor.getString(_cursorIndexOfContentUri);
        }
        _item = new PhotoCapture(_tmpId,_tmpDocumentId,_tmpLineId,_tmpCreatedAt,_tmpContentUri);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the photo links of one line in one document, newest first by the text value of
  // createdAt.
  @Override
  @NonNull
  public List<PhotoLink> photos(final String documentId, final String lineId) {
    // Both document id and line id must match; a line with no links returns an empty list.
    final String _sql = "SELECT * FROM photo_links WHERE documentId=? AND lineId=? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, documentId);
    _argIndex = 2;
    _statement.bindString(_argIndex, lineId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
      final int _cursorIndexOfContentUri = CursorUtil.getColumnIndexOrThrow(_cursor, "contentUri");
      final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final List<PhotoLink> _result = new ArrayList<PhotoLink>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoLink _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpLineId;
        _tmpLineId = _cursor.getString(_cursorIndexOfLineId);
        final String _tmpContentUri;
        // contentUri is read without a null check, which fits photo's binding of it as a required
        // string.
        _tmpContentUri = _cursor.getString(_cursorIndexOfContentUri);
        final String _tmpCreatedAt;
        _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
        _item = new PhotoLink(_tmpId,_tmpDocumentId,_tmpLineId,_tmpContentUri,_tmpCreatedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns documents that have a first transfer time but no archive time; the SQL has no ORDER
  // BY, so the order is whatever the database returns.
  @Override
  @NonNull
  public List<DocumentRow> archiveCandidates() {
    // A row with both stamps set is already archived and is left out, as is one never transferred.
    final String _sql = "SELECT * FROM documents WHERE firstTransferredAt IS NOT NULL AND archivedAt IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDocumentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "documentJson");
      final int _cursorIndexOfAssignmentJson = CursorUtil.getColumnIndexOrThrow(_cursor, "assignmentJson");
      final int _cursorIndexOfStateJson = CursorUtil.getColumnIndexOrThrow(_cursor, "stateJson");
      final int _cursorIndexOfGateway = CursorUtil.getColumnIndexOrThrow(_cursor, "gateway");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfReceiptJson = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptJson");
      final int _cursorIndexOfMaxResultBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxResultBytes");
      final int _cursorIndexOfTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "transport");
      final int _cursorIndexOfSourceFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceFileName");
      final int _cursorIndexOfSourceSha256 = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceSha256");
      final int _cursorIndexOfEmployeeName = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeName");
      final int _cursorIndexOfSourceCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCreatedAt");
      final int _cursorIndexOfLastOpenedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenedAt");
      final int _cursorIndexOfLastEditedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEditedAt");
      final int _cursorIndexOfFirstTransferredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "firstTransferredAt");
      final int _cursorIndexOfArchivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "archivedAt");
      final List<DocumentRow> _result = new ArrayList<DocumentRow>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DocumentRow _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpDocumentJson;
        _tmpDocumentJson = _cursor.getString(_cursorIndexOfDocumentJson);
        final String _tmpAssignmentJson;
        _tmpAssignmentJson = _cursor.getString(_cursorIndexOfAssignmentJson);
        final String _tmpStateJson;
        _tmpStateJson = _cursor.getString(_cursorIndexOfStateJson);
        final String _tmpGateway;
        _tmpGateway = _cursor.getString(_cursorIndexOfGateway);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpReceiptJson;
        if (_cursor.isNull(_cursorIndexOfReceiptJson)) {
          _tmpReceiptJson = null;
        } else {
          _tmpReceiptJson = _cursor.getString(_cursorIndexOfReceiptJson);
        }
        final int _tmpMaxResultBytes;
        _tmpMaxResultBytes = _cursor.getInt(_cursorIndexOfMaxResultBytes);
        final String _tmpTransport;
        _tmpTransport = _cursor.getString(_cursorIndexOfTransport);
        final String _tmpSourceFileName;
        _tmpSourceFileName = _cursor.getString(_cursorIndexOfSourceFileName);
        final String _tmpSourceSha256;
        _tmpSourceSha256 = _cursor.getString(_cursorIndexOfSourceSha256);
        final String _tmpEmployeeName;
        _tmpEmployeeName = _cursor.getString(_cursorIndexOfEmployeeName);
        final String _tmpSourceCreatedAt;
        _tmpSourceCreatedAt = _cursor.getString(_cursorIndexOfSourceCreatedAt);
        final String _tmpLastOpenedAt;
        if (_cursor.isNull(_cursorIndexOfLastOpenedAt)) {
          _tmpLastOpenedAt = null;
        } else {
          _tmpLastOpenedAt = _cursor.getString(_cursorIndexOfLastOpenedAt);
        }
        final String _tmpLastEditedAt;
        if (_cursor.isNull(_cursorIndexOfLastEditedAt)) {
          _tmpLastEditedAt = null;
        } else {
          _tmpLastEditedAt = _cursor.getString(_cursorIndexOfLastEditedAt);
        }
        final String _tmpFirstTransferredAt;
        if (_cursor.isNull(_cursorIndexOfFirstTransferredAt)) {
          _tmpFirstTransferredAt = null;
        } else {
          _tmpFirstTransferredAt = _cursor.getString(_cursorIndexOfFirstTransferredAt);
        }
        final String _tmpArchivedAt;
        if (_cursor.isNull(_cursorIndexOfArchivedAt)) {
          _tmpArchivedAt = null;
        } else {
          _tmpArchivedAt = _cursor.getString(_cursorIndexOfArchivedAt);
        }
        _item = new DocumentRow(_tmpId,_tmpDocumentJson,_tmpAssignmentJson,_tmpStateJson,_tmpGateway,_tmpStatus,_tmpReceiptJson,_tmpMaxResultBytes,_tmpTransport,_tmpSourceFileName,_tmpSourceSha256,_tmpEmployeeName,_tmpSourceCreatedAt,_tmpLastOpenedAt,_tmpLastEditedAt,_tmpFirstTransferredAt,_tmpArchivedAt);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Fetches the tombstone for one document, or null when none is stored.
  @Override
  public StatTombstone tombstone(final String id) {
    final String _sql = "SELECT * FROM stat_tombstones WHERE documentId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfInn = CursorUtil.getColumnIndexOrThrow(_cursor, "inn");
      final int _cursorIndexOfKpp = CursorUtil.getColumnIndexOrThrow(_cursor, "kpp");
      final int _cursorIndexOfImportedFile = CursorUtil.getColumnIndexOrThrow(_cursor, "importedFile");
      final int _cursorIndexOfImportedCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "importedCloud");
      final int _cursorIndexOfExportedFile = CursorUtil.getColumnIndexOrThrow(_cursor, "exportedFile");
      final int _cursorIndexOfExportedCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "exportedCloud");
      final int _cursorIndexOfScansFile = CursorUtil.getColumnIndexOrThrow(_cursor, "scansFile");
      final int _cursorIndexOfScansCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "scansCloud");
      final StatTombstone _result;
      // Reads the first matching row only; with OR REPLACE writes, repeated inserts for a document
      // that conflict with the stored row replace it rather than adding another.
      if (_cursor.moveToFirst()) {
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpInn;
        _tmpInn = _cursor.getString(_cursorIndexOfInn);
        final String _tmpKpp;
        _tmpKpp = _cursor.getString(_cursorIndexOfKpp);
        final int _tmpImportedFile;
        // The six counters are read with getInt, the same width the entity constructor takes.
        _tmpImportedFile = _cursor.getInt(_cursorIndexOfImportedFile);
        final int _tmpImportedCloud;
        _tmpImportedCloud = _cursor.getInt(_cursorIndexOfImportedCloud);
        final int _tmpExportedFile;
        _tmpExportedFile = _cursor.getInt(_cursorIndexOfExportedFile);
        final int _tmpExportedCloud;
        _tmpExportedCloud = _cursor.getInt(_cursorIndexOfExportedCloud);
        final int _tmpScansFile;
        _tmpScansFile = _cursor.getInt(_cursorIndexOfScansFile);
        final int _tmpScansCloud;
        _tmpScansCloud = _cursor.getInt(_cursorIndexOfScansCloud);
        _result = new StatTombstone(_tmpDocumentId,_tmpInn,_tmpKpp,_tmpImportedFile,_tmpImportedCloud,_tmpExportedFile,_tmpExportedCloud,_tmpScansFile,_tmpScansCloud);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every stored tombstone across all documents, in no defined order.
  @Override
  @NonNull
  public List<StatTombstone> tombstones() {
    final String _sql = "SELECT * FROM stat_tombstones";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "documentId");
      final int _cursorIndexOfInn = CursorUtil.getColumnIndexOrThrow(_cursor, "inn");
      final int _cursorIndexOfKpp = CursorUtil.getColumnIndexOrThrow(_cursor, "kpp");
      final int _cursorIndexOfImportedFile = CursorUtil.getColumnIndexOrThrow(_cursor, "importedFile");
      final int _cursorIndexOfImportedCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "importedCloud");
      final int _cursorIndexOfExportedFile = CursorUtil.getColumnIndexOrThrow(_cursor, "exportedFile");
      final int _cursorIndexOfExportedCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "exportedCloud");
      final int _cursorIndexOfScansFile = CursorUtil.getColumnIndexOrThrow(_cursor, "scansFile");
      final int _cursorIndexOfScansCloud = CursorUtil.getColumnIndexOrThrow(_cursor, "scansCloud");
      final List<StatTombstone> _result = new ArrayList<StatTombstone>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final StatTombstone _item;
        final String _tmpDocumentId;
        _tmpDocumentId = _cursor.getString(_cursorIndexOfDocumentId);
        final String _tmpInn;
        _tmpInn = _cursor.getString(_cursorIndexOfInn);
        final String _tmpKpp;
        _tmpKpp = _cursor.getString(_cursorIndexOfKpp);
        final int _tmpImportedFile;
        _tmpImportedFile = _cursor.getInt(_cursorIndexOfImportedFile);
        final int _tmpImportedCloud;
        _tmpImportedCloud = _cursor.getInt(_cursorIndexOfImportedCloud);
        final int _tmpExportedFile;
        _tmpExportedFile = _cursor.getInt(_cursorIndexOfExportedFile);
        final int _tmpExportedCloud;
        _tmpExportedCloud = _cursor.getInt(_cursorIndexOfExportedCloud);
        final int _tmpScansFile;
        _tmpScansFile = _cursor.getInt(_cursorIndexOfScansFile);
        final int _tmpScansCloud;
        _tmpScansCloud = _cursor.getInt(_cursorIndexOfScansCloud);
        _item = new StatTombstone(_tmpDocumentId,_tmpInn,_tmpKpp,_tmpImportedFile,_tmpImportedCloud,_tmpExportedFile,_tmpExportedCloud,_tmpScansFile,_tmpScansCloud);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are used; every column maps directly to a string, int, long or byte array.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
