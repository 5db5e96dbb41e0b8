/*
 * Implements the reversed-receipt DAO on Room, reading and writing the reversed_receipts table
 * and, for one query, joining it to job_queue. Each method hands its work to
 * CoroutinesRoom.execute, which delivers the result through the given Continuation as a suspend
 * call. Reads acquire a pooled RoomSQLiteQuery and bind its arguments before the work is
 * scheduled. They then map cursor rows to ReversedReceiptEntity or ReversedLiveJob, and close the
 * cursor and release the query in a finally block. The single write goes through a cached
 * insertion adapter inside an explicit transaction.
 */
package com.quabevel.bingwanext.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.quabevel.bingwanext.data.local.entity.ReversedReceiptEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class ReversedReceiptDao_Impl implements ReversedReceiptDao {
    /**
     * Database that every query and transaction in this class runs against.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused by every insert call, so the INSERT statement is
     * cached rather than rebuilt each time.
     */
    private final EntityInsertionAdapter<ReversedReceiptEntity> __insertionAdapterOfReversedReceiptEntity;

    public ReversedReceiptDao_Impl(RoomDatabase database) {
        this.__db = database;
        // The adapter pairs the SQL below with bind, and placeholder positions 1 to 7 must stay in
        // the same order as the column list.
        this.__insertionAdapterOfReversedReceiptEntity = new EntityInsertionAdapter<ReversedReceiptEntity>(database) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // OR IGNORE skips a row that breaks a key or uniqueness constraint of the table
                // instead of failing or overwriting, so the row already stored is kept.
                return "INSERT OR IGNORE INTO `reversed_receipts` (`receipt`,`reversedAt`,`amountCents`,`customerName`,`orgName`,`source`,`raw`) VALUES (?,?,?,?,?,?,?)";
            }

            // Nullable fields bind SQL NULL, while reversedAt is a primitive and is always bound
            // as a number. amountCents is unboxed only after its null check, so a missing amount
            // is stored as NULL rather than throwing.
            public void bind(SupportSQLiteStatement statement, ReversedReceiptEntity entity) {
                if (entity.getReceipt() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getReceipt());
                }
                statement.bindLong(2, entity.getReversedAt());
                if (entity.getAmountCents() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, entity.getAmountCents().longValue());
                }
                if (entity.getCustomerName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getCustomerName());
                }
                if (entity.getOrgName() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getOrgName());
                }
                if (entity.getSource() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getSource());
                }
                if (entity.getRaw() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getRaw());
                }
            }
        };
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object insert(final ReversedReceiptEntity reversedReceiptEntity, Continuation<? super Long> continuation) {
        // The true flag marks this as a write, so Room runs it in its transaction context.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() throws Exception {
                // Begin, mark successful, then end in finally: if insertAndReturnId throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the insert back.
                ReversedReceiptDao_Impl.this.__db.beginTransaction();
                try {
                    // The row id returned is -1 when no row was inserted, as when OR IGNORE skips
                    // a conflicting row, so callers can tell a skipped insert from a new one.
                    long insertedId = ReversedReceiptDao_Impl.this.__insertionAdapterOfReversedReceiptEntity.insertAndReturnId(reversedReceiptEntity);
                    ReversedReceiptDao_Impl.this.__db.setTransactionSuccessful();
                    return Long.valueOf(insertedId);
                } finally {
                    ReversedReceiptDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object getByReceipt(String receipt, Continuation<? super ReversedReceiptEntity> continuation) {
        // Taken from Room's shared query pool with one bind slot and bound here before scheduling;
        // it must be released after use, which the finally block below does.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM reversed_receipts WHERE receipt = ?", 1);
        // A null receipt binds NULL, and since "receipt = NULL" is never true in SQL, the lookup
        // then finds no row and returns null.
        if (receipt == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, receipt);
        }
        // The false flag marks a read, so no transaction is opened; the cancellation signal lets a
        // cancelled coroutine abort the running query.
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<ReversedReceiptEntity>() {
            @Override // java.util.concurrent.Callable
            public ReversedReceiptEntity call() throws Exception {
                ReversedReceiptEntity reversedReceiptEntity;
                Cursor cursor = DBUtil.query(ReversedReceiptDao_Impl.this.__db, acquire, false, null);
                try {
                    // Indexes are looked up by column name, so mapping a SELECT * keeps working if
                    // the table's column order changes; a missing column throws.
                    int receiptIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receipt");
                    int reversedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reversedAt");
                    int amountCentsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "amountCents");
                    int customerNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customerName");
                    int orgNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "orgName");
                    int sourceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "source");
                    int rawIndex = CursorUtil.getColumnIndexOrThrow(cursor, "raw");
                    // Only the first row is mapped, so any further rows with the same receipt are
                    // ignored, and an empty cursor yields null.
                    if (cursor.moveToFirst()) {
                        String receiptValue = cursor.isNull(receiptIndex) ? null : cursor.getString(receiptIndex);
                        long reversedAt = cursor.getLong(reversedAtIndex);
                        Long amountCents = cursor.isNull(amountCentsIndex) ? null : Long.valueOf(cursor.getLong(amountCentsIndex));
                        String customerName = cursor.isNull(customerNameIndex) ? null : cursor.getString(customerNameIndex);
                        String orgName = cursor.isNull(orgNameIndex) ? null : cursor.getString(orgNameIndex);
                        String source = cursor.isNull(sourceIndex) ? null : cursor.getString(sourceIndex);
                        reversedReceiptEntity = new ReversedReceiptEntity(receiptValue, reversedAt, amountCents, customerName, orgName, source, cursor.isNull(rawIndex) ? null : cursor.getString(rawIndex));
                    } else {
                        reversedReceiptEntity = null;
                    }
                    return reversedReceiptEntity;
                } finally {
                    // Closing and releasing in finally returns the pooled query to Room even when
                    // mapping a row throws.
                    cursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object getRecent(int limit, Continuation<? super List<ReversedReceiptEntity>> continuation) {
        // The limit is bound as a long. SQLite reads a negative LIMIT as no limit, and 0 gives an
        // empty list.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM reversed_receipts ORDER BY reversedAt DESC LIMIT ?", 1);
        acquire.bindLong(1, limit);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<List<ReversedReceiptEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<ReversedReceiptEntity> call() throws Exception {
                Long amountCents;
                Cursor cursor = DBUtil.query(ReversedReceiptDao_Impl.this.__db, acquire, false, null);
                try {
                    int receiptIndex = CursorUtil.getColumnIndexOrThrow(cursor, "receipt");
                    int reversedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "reversedAt");
                    int amountCentsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "amountCents");
                    int customerNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "customerName");
                    int orgNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "orgName");
                    int sourceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "source");
                    int rawIndex = CursorUtil.getColumnIndexOrThrow(cursor, "raw");
                    // The list is sized from the row count: a limit of 20 on a table of 5 rows
                    // gives 5 entries, newest reversedAt first.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String receipt = cursor.isNull(receiptIndex) ? null : cursor.getString(receiptIndex);
                        long reversedAt = cursor.getLong(reversedAtIndex);
                        if (cursor.isNull(amountCentsIndex)) {
                            amountCents = null;
                        } else {
                            amountCents = Long.valueOf(cursor.getLong(amountCentsIndex));
                        }
                        String customerName = cursor.isNull(customerNameIndex) ? null : cursor.getString(customerNameIndex);
                        String orgName = cursor.isNull(orgNameIndex) ? null : cursor.getString(orgNameIndex);
                        String source = cursor.isNull(sourceIndex) ? null : cursor.getString(sourceIndex);
                        arrayList.add(new ReversedReceiptEntity(receipt, reversedAt, amountCents, customerName, orgName, source, cursor.isNull(rawIndex) ? null : cursor.getString(rawIndex)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object count(Continuation<? super Integer> continuation) {
        // COUNT(*) takes no arguments, so the pooled query has zero bind slots.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM reversed_receipts", 0);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                Cursor cursor = DBUtil.query(ReversedReceiptDao_Impl.this.__db, acquire, false, null);
                try {
                    // COUNT(*) always returns one row, so an empty table yields 0 from that row;
                    // the 0 branch only covers a cursor with no rows.
                    return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                } finally {
                    cursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object isReversed(String receipt, Continuation<? super Boolean> continuation) {
        // EXISTS yields a single 0 or 1 and can stop at the first match, without building an
        // entity the way getByReceipt does.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM reversed_receipts WHERE receipt = ?)", 1);
        if (receipt == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, receipt);
        }
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<Boolean>() {
            @Override // java.util.concurrent.Callable
            public Boolean call() throws Exception {
                Cursor cursor = DBUtil.query(ReversedReceiptDao_Impl.this.__db, acquire, false, null);
                try {
                    // Any nonzero value maps to true. A null receipt binds NULL, matches nothing
                    // and so gives false.
                    return cursor.moveToFirst() ? Boolean.valueOf(cursor.getInt(0) != 0) : Boolean.FALSE;
                } finally {
                    cursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object countSince(long since, Continuation<? super Integer> continuation) {
        // The bound is inclusive: with since = 1000, rows at reversedAt 1000 and 1500 count and a
        // row at 999 does not.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM reversed_receipts WHERE reversedAt >= ?", 1);
        acquire.bindLong(1, since);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws Exception {
                Cursor cursor = DBUtil.query(ReversedReceiptDao_Impl.this.__db, acquire, false, null);
                try {
                    return cursor.moveToFirst() ? Integer.valueOf(cursor.getInt(0)) : 0;
                } finally {
                    cursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.ReversedReceiptDao
    public Object getReversedWithLiveJobs(Continuation<? super List<ReversedLiveJob>> continuation) {
        // The inner join leaves out a reversed receipt with no job_queue row and lists a receipt
        // twice if two of its jobs match. Rows whose status is one of the five listed values are
        // dropped, and so is a NULL status, since NOT IN over NULL is never true. Results come
        // newest reversal first.
        final RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("\n        SELECT rr.receipt AS receipt, jq.status AS jobStatus, rr.reversedAt AS reversedAt\n        FROM reversed_receipts rr\n        INNER JOIN job_queue jq ON jq.receipt = rr.receipt\n        WHERE jq.status NOT IN ('SUCCESS', 'COMPLETED', 'FAILED', 'CANCELLED', 'UNMATCHED')\n        ORDER BY rr.reversedAt DESC\n    ", 0);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<List<ReversedLiveJob>>() {
            @Override // java.util.concurrent.Callable
            public List<ReversedLiveJob> call() throws Exception {
                Cursor cursor = DBUtil.query(ReversedReceiptDao_Impl.this.__db, acquire, false, null);
                try {
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Columns are read by position 0, 1 and 2 in the order of the SELECT list,
                        // so reordering that list would swap fields; receipt and status may be
                        // null, and reversedAt is read as a long.
                        arrayList.add(new ReversedLiveJob(cursor.isNull(0) ? null : cursor.getString(0), cursor.isNull(1) ? null : cursor.getString(1), cursor.getLong(2)));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    acquire.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns an empty list, so no type converter has to be supplied to the database for this DAO.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
