/*
 * Reads and writes rows of the transaction_logs table for coroutine callers. Each suspend method
 * wraps its SQL in a Callable and runs it through CoroutinesRoom.execute: writes run as
 * transactions, and reads take a cancellation signal. observeLogsForTransaction instead returns a
 * Flow that runs its query again whenever the table changes. The constructor builds the write
 * statements once; each write call acquires one, binds it, executes it between beginTransaction
 * and endTransaction, and releases it. Each read takes a pooled RoomSQLiteQuery, maps cursor rows
 * to TransactionLogEntity by column name, and releases the query in finally.
 */
package com.quabevel.bingwanext.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.quabevel.bingwanext.data.local.entity.TransactionLogEntity;

import kotlin.Unit;

import kotlinx.coroutines.flow.Flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class TransactionLogDao_Impl implements TransactionLogDao {
    private final RoomDatabase db;
    /**
     * Binds an entity to the INSERT statement built below; insert uses it inside its own
     * transaction.
     */
    private final EntityInsertionAdapter<TransactionLogEntity> insertionAdapterOfTransactionLogEntity;
    /**
     * These three statements are compiled once and shared across calls, so every acquire must be
     * matched by a release, or later callers cannot reuse the compiled statement.
     */
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement preparedStmtOfDeleteLogsForTransaction;
    private final SharedSQLiteStatement preparedStmtOfDeleteOldLogs;

    public TransactionLogDao_Impl(RoomDatabase database) {
        this.db = database;
        // Positions 1 to 7 follow the column list in createQuery. The id goes through nullif(?,
        // 0): an id of 0 becomes NULL, so SQLite assigns a fresh rowid. A nonzero id such as 42
        // hits INSERT OR REPLACE and overwrites row 42.
        this.insertionAdapterOfTransactionLogEntity = new EntityInsertionAdapter<TransactionLogEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, TransactionLogEntity transactionLogEntity) {
                supportSQLiteStatement.bindLong(1, transactionLogEntity.getId());
                supportSQLiteStatement.bindLong(2, transactionLogEntity.getTransactionId());
                supportSQLiteStatement.bindLong(3, transactionLogEntity.getTimestamp());
                // The four text columns may be null. They are bound with bindNull so a null field
                // is stored as SQL NULL rather than passed to bindString.
                if (transactionLogEntity.getLevel() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, transactionLogEntity.getLevel());
                }
                if (transactionLogEntity.getTag() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, transactionLogEntity.getTag());
                }
                if (transactionLogEntity.getMessage() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, transactionLogEntity.getMessage());
                }
                if (transactionLogEntity.getDetails() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, transactionLogEntity.getDetails());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `transaction_logs` (`id`,`transactionId`,`timestamp`,`level`,`tag`,`message`,`details`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }
        };
        this.preparedStmtOfDeleteLogsForTransaction = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM transaction_logs WHERE transactionId = ?";
            }
        };
        this.preparedStmtOfDeleteOldLogs = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM transaction_logs WHERE timestamp < ?";
            }
        };
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM transaction_logs";
            }
        };
    }

    /**
     * Returns an empty list because every column maps directly to a long or a String, so no type
     * converter is involved.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object count(Continuation continuation) {
        // The second argument is the number of bind parameters, zero here.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM transaction_logs", 0);
        // false means the query runs outside a transaction. The cancellation signal lets a
        // cancelled coroutine abort the query while it is running.
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() {
                Cursor cursor = DBUtil.query(TransactionLogDao_Impl.this.db, statement, false, null);
                try {
                    // COUNT(*) returns one row even on an empty table, so the result is 0 for no
                    // logs. The fallback 0 covers only a cursor with no row.
                    return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                } finally {
                    // Closing the cursor and returning the pooled query both sit in finally, so a
                    // failure while reading still frees them.
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation continuation) {
        // true makes Room treat this as a write transaction. Unlike the reads, no cancellation
        // signal is passed.
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override
            public Integer call() {
                // The statement is acquired before the transaction begins and released only after
                // endTransaction, even when the delete throws.
                SupportSQLiteStatement acquire = TransactionLogDao_Impl.this.preparedStmtOfDeleteAll.acquire();
                TransactionLogDao_Impl.this.db.beginTransaction();
                try {
                    // executeUpdateDelete returns the number of rows removed, so clearing 250 logs
                    // yields 250.
                    Integer valueOf = Integer.valueOf(acquire.executeUpdateDelete());
                    // Without this call, endTransaction rolls the delete back.
                    TransactionLogDao_Impl.this.db.setTransactionSuccessful();
                    return valueOf;
                } finally {
                    TransactionLogDao_Impl.this.db.endTransaction();
                    TransactionLogDao_Impl.this.preparedStmtOfDeleteAll.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteLogsForTransaction(final long transactionId, Continuation continuation) {
        // Returns Unit and drops the row count that deleteAll and deleteOldLogs report.
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement acquire = TransactionLogDao_Impl.this.preparedStmtOfDeleteLogsForTransaction.acquire();
                acquire.bindLong(1, transactionId);
                TransactionLogDao_Impl.this.db.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    TransactionLogDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    TransactionLogDao_Impl.this.db.endTransaction();
                    TransactionLogDao_Impl.this.preparedStmtOfDeleteLogsForTransaction.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteOldLogs(final long cutoffTime, Continuation continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Integer>() {
            @Override
            public Integer call() {
                SupportSQLiteStatement acquire = TransactionLogDao_Impl.this.preparedStmtOfDeleteOldLogs.acquire();
                // The comparison is strict. With cutoffTime 1000, a log stamped 999 is deleted and
                // one stamped 1000 is kept.
                acquire.bindLong(1, cutoffTime);
                TransactionLogDao_Impl.this.db.beginTransaction();
                try {
                    Integer valueOf = Integer.valueOf(acquire.executeUpdateDelete());
                    TransactionLogDao_Impl.this.db.setTransactionSuccessful();
                    return valueOf;
                } finally {
                    TransactionLogDao_Impl.this.db.endTransaction();
                    TransactionLogDao_Impl.this.preparedStmtOfDeleteOldLogs.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object getLogsForTransaction(final long transactionId, final int limit, Continuation continuation) {
        // Both values are bound before execute, so the pooled query carries them into the
        // callable. A limit of 0 yields an empty list; a negative one makes SQLite apply no limit.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM transaction_logs WHERE transactionId = ? ORDER BY timestamp DESC LIMIT ?", 2);
        statement.bindLong(1, transactionId);
        statement.bindLong(2, limit);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<TransactionLogEntity>>() {
            @Override
            public List<TransactionLogEntity> call() {
                Cursor cursor = DBUtil.query(TransactionLogDao_Impl.this.db, statement, false, null);
                try {
                    // Indexes are looked up by column name, and a missing column throws, so the
                    // SELECT * column order does not matter.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int transactionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transactionId");
                    int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int levelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "level");
                    int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
                    int messageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "message");
                    int detailsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details");
                    // Sized to the row count so the list does not grow while rows are added.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        long rowTransactionId = cursor.getLong(transactionIdIndex);
                        long timestamp = cursor.getLong(timestampIndex);
                        // Text columns holding SQL NULL come back as null rather than through
                        // getString.
                        String level = cursor.isNull(levelIndex) ? null : cursor.getString(levelIndex);
                        String tag = cursor.isNull(tagIndex) ? null : cursor.getString(tagIndex);
                        String message = cursor.isNull(messageIndex) ? null : cursor.getString(messageIndex);
                        String details = cursor.isNull(detailsIndex) ? null : cursor.getString(detailsIndex);
                        // Rows are added in cursor order, so the list runs from newest to oldest
                        // timestamp.
                        arrayList.add(new TransactionLogEntity(id, rowTransactionId, timestamp, level, tag, message, details));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getRecentLogs(final int limit, Continuation continuation) {
        // Same mapping as getLogsForTransaction, but taken from all transactions: the newest limit
        // rows of the whole table.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM transaction_logs ORDER BY timestamp DESC LIMIT ?", 1);
        statement.bindLong(1, limit);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<TransactionLogEntity>>() {
            @Override
            public List<TransactionLogEntity> call() {
                Cursor cursor = DBUtil.query(TransactionLogDao_Impl.this.db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int transactionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transactionId");
                    int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int levelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "level");
                    int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
                    int messageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "message");
                    int detailsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        long transactionId = cursor.getLong(transactionIdIndex);
                        long timestamp = cursor.getLong(timestampIndex);
                        String level = cursor.isNull(levelIndex) ? null : cursor.getString(levelIndex);
                        String tag = cursor.isNull(tagIndex) ? null : cursor.getString(tagIndex);
                        String message = cursor.isNull(messageIndex) ? null : cursor.getString(messageIndex);
                        String details = cursor.isNull(detailsIndex) ? null : cursor.getString(detailsIndex);
                        arrayList.add(new TransactionLogEntity(id, transactionId, timestamp, level, tag, message, details));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getTimestampAtOffset(final int offset, Continuation continuation) {
        // Yields the timestamp of the (offset+1)-th newest log. Offset 0 gives the newest and
        // offset 99 the 100th newest. There is null when the table holds offset or fewer rows.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT timestamp FROM transaction_logs ORDER BY timestamp DESC LIMIT 1 OFFSET ?", 1);
        statement.bindLong(1, offset);
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<Long>() {
            @Override
            public Long call() {
                Cursor cursor = DBUtil.query(TransactionLogDao_Impl.this.db, statement, false, null);
                try {
                    // Either no row, or a row whose timestamp is NULL, gives null; otherwise the
                    // boxed value is returned.
                    return cursor.moveToFirst() ? !cursor.isNull(0) ? Long.valueOf(cursor.getLong(0)) : null : null;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final TransactionLogEntity transactionLogEntity, Continuation continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Long>() {
            @Override
            public Long call() {
                // Even a single insert runs in its own transaction, so it is committed only
                // through setTransactionSuccessful.
                TransactionLogDao_Impl.this.db.beginTransaction();
                try {
                    // Returns the rowid of the written row. For an entity with id 0 this is the
                    // newly assigned id; for a nonzero id it is that id.
                    long insertAndReturnId = TransactionLogDao_Impl.this.insertionAdapterOfTransactionLogEntity.insertAndReturnId(transactionLogEntity);
                    TransactionLogDao_Impl.this.db.setTransactionSuccessful();
                    return Long.valueOf(insertAndReturnId);
                } finally {
                    TransactionLogDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Flow observeLogsForTransaction(long transactionId) {
        // The 1000-row cap is fixed in the SQL. The query is acquired once for the life of the
        // Flow, because call runs again on every emission.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM transaction_logs WHERE transactionId = ? ORDER BY timestamp DESC LIMIT 1000", 1);
        statement.bindLong(1, transactionId);
        // Naming transaction_logs makes every write to that table re-run the query. That includes
        // inserts and deletes for other transactions, not only those for this transactionId.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"transaction_logs"}, new Callable<List<TransactionLogEntity>>() {
            // The query is reused for every emission, so it is only released once this callable is collected
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<TransactionLogEntity> call() {
                Cursor cursor = DBUtil.query(TransactionLogDao_Impl.this.db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int transactionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "transactionId");
                    int timestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int levelIndex = CursorUtil.getColumnIndexOrThrow(cursor, "level");
                    int tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
                    int messageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "message");
                    int detailsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "details");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        long rowTransactionId = cursor.getLong(transactionIdIndex);
                        long timestamp = cursor.getLong(timestampIndex);
                        String level = cursor.isNull(levelIndex) ? null : cursor.getString(levelIndex);
                        String tag = cursor.isNull(tagIndex) ? null : cursor.getString(tagIndex);
                        String message = cursor.isNull(messageIndex) ? null : cursor.getString(messageIndex);
                        String details = cursor.isNull(detailsIndex) ? null : cursor.getString(detailsIndex);
                        arrayList.add(new TransactionLogEntity(id, rowTransactionId, timestamp, level, tag, message, details));
                    }
                    return arrayList;
                } finally {
                    // Only the cursor is closed here; the shared query must stay bound for the
                    // next emission.
                    cursor.close();
                }
            }
        });
    }
}
