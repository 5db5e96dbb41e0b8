/*
 * Stores and queries amounts in cents assigned to worker ids, in the worker_amount_assignments
 * table. Writes run as transactions through CoroutinesRoom.execute, using an insertion adapter and
 * two shared delete statements built once in the constructor. Reads acquire a pooled query per
 * call, bind the workerId, map the cursor and release the query in finally. A null workerId is
 * bound as SQL NULL. Because workerId = NULL is never true in SQL, a null id matches no rows in
 * any read or delete here.
 */
package com.quabevel.bingwanext.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.quabevel.bingwanext.data.local.entity.WorkerAmountAssignmentEntity;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class WorkerAmountAssignmentDao_Impl implements WorkerAmountAssignmentDao {
    private final RoomDatabase db;
    private final EntityInsertionAdapter<WorkerAmountAssignmentEntity> insertionAdapterOfWorkerAmountAssignmentEntity;
    private final SharedSQLiteStatement preparedStmtOfDelete;
    private final SharedSQLiteStatement preparedStmtOfDeleteByWorkerId;

    public WorkerAmountAssignmentDao_Impl(RoomDatabase database) {
        this.db = database;
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid. A nonzero id
        // replaces the row that already has that id.
        this.insertionAdapterOfWorkerAmountAssignmentEntity = new EntityInsertionAdapter<WorkerAmountAssignmentEntity>(database) {
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, WorkerAmountAssignmentEntity workerAmountAssignmentEntity) {
                supportSQLiteStatement.bindLong(1, workerAmountAssignmentEntity.getId());
                // A null workerId is stored as SQL NULL. Such a row cannot later be found or
                // deleted by the workerId = ? queries in this class.
                if (workerAmountAssignmentEntity.getWorkerId() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, workerAmountAssignmentEntity.getWorkerId());
                }
                supportSQLiteStatement.bindLong(3, workerAmountAssignmentEntity.getAmountCents());
                supportSQLiteStatement.bindLong(4, workerAmountAssignmentEntity.getCreatedAt());
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `worker_amount_assignments` (`id`,`workerId`,`amountCents`,`createdAt`) VALUES (nullif(?, 0),?,?,?)";
            }
        };
        this.preparedStmtOfDeleteByWorkerId = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM worker_amount_assignments WHERE workerId = ?";
            }
        };
        // Matches on both columns, so it removes every row with that worker and amount, not only
        // one.
        this.preparedStmtOfDelete = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM worker_amount_assignments WHERE workerId = ? AND amountCents = ?";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object delete(final String workerId, final long amountCents, Continuation continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement acquire = WorkerAmountAssignmentDao_Impl.this.preparedStmtOfDelete.acquire();
                // The parameter is copied to a local and checked so that null goes through
                // bindNull.
                String boundWorkerId = workerId;
                if (boundWorkerId == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, boundWorkerId);
                }
                // The amount is compared as an exact integer in cents.
                acquire.bindLong(2, amountCents);
                WorkerAmountAssignmentDao_Impl.this.db.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    WorkerAmountAssignmentDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WorkerAmountAssignmentDao_Impl.this.db.endTransaction();
                    // The shared statement is released after endTransaction, whether or not the
                    // delete succeeded.
                    WorkerAmountAssignmentDao_Impl.this.preparedStmtOfDelete.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteByWorkerId(final String workerId, Continuation continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement acquire = WorkerAmountAssignmentDao_Impl.this.preparedStmtOfDeleteByWorkerId.acquire();
                String boundWorkerId = workerId;
                if (boundWorkerId == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, boundWorkerId);
                }
                WorkerAmountAssignmentDao_Impl.this.db.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    WorkerAmountAssignmentDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WorkerAmountAssignmentDao_Impl.this.db.endTransaction();
                    WorkerAmountAssignmentDao_Impl.this.preparedStmtOfDeleteByWorkerId.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object getAmountsByWorkerId(String workerId, Continuation continuation) {
        // Selects only amountCents. With no ORDER BY, SQL does not fix the order of the returned
        // list.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT amountCents FROM worker_amount_assignments WHERE workerId = ?", 1);
        if (workerId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workerId);
        }
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<Long>>() {
            @Override
            public List<Long> call() {
                Cursor cursor = DBUtil.query(WorkerAmountAssignmentDao_Impl.this.db, statement, false, null);
                try {
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Column 0 is the single selected column, amountCents.
                        arrayList.add(Long.valueOf(cursor.getLong(0)));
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
    public Object getByWorkerId(String workerId, Continuation continuation) {
        // Returns whole rows for the worker, or an empty list when none match.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM worker_amount_assignments WHERE workerId = ?", 1);
        if (workerId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, workerId);
        }
        return CoroutinesRoom.execute(this.db, false, DBUtil.createCancellationSignal(), new Callable<List<WorkerAmountAssignmentEntity>>() {
            @Override
            public List<WorkerAmountAssignmentEntity> call() {
                Cursor cursor = DBUtil.query(WorkerAmountAssignmentDao_Impl.this.db, statement, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int workerIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "workerId");
                    int amountCentsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "amountCents");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Arguments follow the entity constructor order: id, workerId,
                        // amountCents, createdAt. workerId is the only column read with a null
                        // check.
                        arrayList.add(new WorkerAmountAssignmentEntity(cursor.getLong(idIndex), cursor.isNull(workerIdIndex) ? null : cursor.getString(workerIdIndex), cursor.getLong(amountCentsIndex), cursor.getLong(createdAtIndex)));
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
    public Object insert(final WorkerAmountAssignmentEntity workerAmountAssignmentEntity, Continuation continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                WorkerAmountAssignmentDao_Impl.this.db.beginTransaction();
                try {
                    WorkerAmountAssignmentDao_Impl.this.insertionAdapterOfWorkerAmountAssignmentEntity.insert(workerAmountAssignmentEntity);
                    WorkerAmountAssignmentDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WorkerAmountAssignmentDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertAll(final List<WorkerAmountAssignmentEntity> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                WorkerAmountAssignmentDao_Impl.this.db.beginTransaction();
                try {
                    WorkerAmountAssignmentDao_Impl.this.insertionAdapterOfWorkerAmountAssignmentEntity.insert(list);
                    WorkerAmountAssignmentDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    WorkerAmountAssignmentDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }
}
