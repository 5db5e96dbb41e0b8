/*
 * Implements WorkerOfferAssignmentDao on a Room database. It maps rows of worker_offer_assignments
 * to WorkerOfferAssignmentEntity objects and back. Every method hands a Callable to
 * CoroutinesRoom.execute, so each call suspends until Room has run the SQL and then resumes the
 * caller through the Continuation with the result. The two inserts and the delete run inside a
 * transaction, while the reads get a CancellationSignal. The insertion adapter and the delete
 * statement are built once in the constructor and reused on every call; each read acquires a fresh
 * query object and releases it after its cursor is closed.
 */
package com.quabevel.bingwanext.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quabevel.bingwanext.data.local.entity.WorkerOfferAssignmentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class WorkerOfferAssignmentDao_Impl implements WorkerOfferAssignmentDao {
  private final RoomDatabase __db;

  /**
   * Writes one entity per INSERT OR REPLACE statement and is shared by insert and insertAll.
   */
  private final EntityInsertionAdapter<WorkerOfferAssignmentEntity> __insertionAdapterOfWorkerOfferAssignmentEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByWorkerId;

  public WorkerOfferAssignmentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWorkerOfferAssignmentEntity = new EntityInsertionAdapter<WorkerOfferAssignmentEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that collides with an existing key or unique constraint
        // overwrites it instead of failing. nullif(?, 0) binds an id of 0 as NULL, and for a rowid
        // key SQLite then assigns a fresh one. Any other id is kept, so id 7 replaces an existing
        // row 7.
        return "INSERT OR REPLACE INTO `worker_offer_assignments` (`id`,`workerId`,`offerId`,`createdAt`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WorkerOfferAssignmentEntity entity) {
        // Parameter positions 1 to 4 follow the column order in createQuery, so adding a column
        // means updating both places together.
        statement.bindLong(1, entity.getId());
        // A null workerId is bound as SQL NULL rather than passed to bindString.
        if (entity.getWorkerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getWorkerId());
        }
        statement.bindLong(3, entity.getOfferId());
        statement.bindLong(4, entity.getCreatedAt());
      }
    };
    // A single compiled DELETE that acquire and release hand out, so it is not recompiled on each
    // call.
    this.__preparedStmtOfDeleteByWorkerId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM worker_offer_assignments WHERE workerId = ?";
        return _query;
      }
    };
  }

  /**
   * The list is empty because every column maps directly to a long or a String.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object deleteByWorkerId(@NonNull final String workerId,
      @NonNull final Continuation<? super Unit> $completion) {
    // The true flag asks Room to run the callable in a transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is released in the finally block after endTransaction, so it returns to
        // the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByWorkerId.acquire();
        int _argIndex = 1;
        // In SQL, workerId = NULL is never true, so a null argument would delete no rows.
        if (workerId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, workerId);
        }
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the delete back.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteByWorkerId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByWorkerId(@NonNull final String workerId,
      @NonNull final Continuation<? super List<WorkerOfferAssignmentEntity>> $completion) {
    final String _sql = "SELECT * FROM worker_offer_assignments WHERE workerId = ?";
    // The query is acquired and bound on the calling thread, but it is released inside the
    // callable once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workerId);
    }
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // be signalled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WorkerOfferAssignmentEntity>>() {
      @Override
      @NonNull
      public List<WorkerOfferAssignmentEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name because SELECT * gives no fixed order. A missing column
          // throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfWorkerId = CursorUtil.getColumnIndexOrThrow(_cursor, "workerId");
          final int _cursorIndexOfOfferId = CursorUtil.getColumnIndexOrThrow(_cursor, "offerId");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // The list is presized to the row count. When no rows match, the result is an empty
          // list, never null.
          final List<WorkerOfferAssignmentEntity> _result = new ArrayList<WorkerOfferAssignmentEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WorkerOfferAssignmentEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpWorkerId;
            // A NULL column is read as null instead of being passed through getString.
            if (_cursor.isNull(_cursorIndexOfWorkerId)) {
              _tmpWorkerId = null;
            } else {
              _tmpWorkerId = _cursor.getString(_cursorIndexOfWorkerId);
            }
            final long _tmpOfferId;
            _tmpOfferId = _cursor.getLong(_cursorIndexOfOfferId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The constructor arguments go in the order id, workerId, offerId, createdAt.
            _item = new WorkerOfferAssignmentEntity(_tmpId,_tmpWorkerId,_tmpOfferId,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getOfferIdsByWorkerId(@NonNull final String workerId,
      @NonNull final Continuation<? super List<Long>> $completion) {
    final String _sql = "SELECT offerId FROM worker_offer_assignments WHERE workerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workerId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item;
            // Only offerId is selected, so it is always column 0. Each matching row adds one Long,
            // and because there is no DISTINCT, repeated offer ids appear repeatedly.
            _item = _cursor.getLong(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(@NonNull final WorkerOfferAssignmentEntity assignment,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A single-row insert in its own transaction; if it throws, endTransaction rolls it
          // back.
          __insertionAdapterOfWorkerOfferAssignmentEntity.insert(assignment);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(@NonNull final List<WorkerOfferAssignmentEntity> assignments,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All rows are inserted in one transaction, so if any insert throws, none of them are
          // kept. An empty list commits nothing.
          __insertionAdapterOfWorkerOfferAssignmentEntity.insert(assignments);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }
}
