/*
 * Implements the statistics DAO on Room for the statistics table: inserting rows, pruning old
 * ones, listing recent rows, and two Flow queries that re-run whenever the table changes. One
 * StatisticsTypeConverters instance turns the StatisticsType field into a string when binding and
 * back into a type when reading, so both directions share the same mapping. The one-shot methods
 * suspend through CoroutinesRoom.execute, and the two writes run inside explicit transactions. The
 * one-shot read releases its pooled query in a finally block. The Flow methods keep their query
 * bound for the life of the flow and release it only when the callable is finalized.
 */
package com.quabevel.bingwanext.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.quabevel.bingwanext.data.local.entity.StatisticsEntity;
import com.quabevel.bingwanext.data.local.entity.StatisticsType;
import com.quabevel.bingwanext.data.local.typeconverters.StatisticsTypeConverters;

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

public final class StatisticsDao_Impl implements StatisticsDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<StatisticsEntity> __insertionAdapterOfStatisticsEntity;
    /**
     * Cached DELETE statement that deleteOldRecords acquires and releases around each call instead
     * of compiling it anew.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteOldRecords;
    /**
     * Single converter used by the insert binding and by every query that binds or reads the type
     * column.
     */
    private final StatisticsTypeConverters __statisticsTypeConverters = new StatisticsTypeConverters();

    public StatisticsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfStatisticsEntity = new EntityInsertionAdapter<StatisticsEntity>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // nullif sends an id of 0 as NULL, so an entity not yet saved gets its id from the
                // database. Under OR REPLACE, a row that conflicts with an existing key replaces
                // that row.
                return "INSERT OR REPLACE INTO `statistics` (`id`,`type`,`reference_id`,`value`,`timestamp`,`metadata`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement statement, StatisticsEntity value) {
                statement.bindLong(1, value.getId());
                // The type is stored as the converter's string, and NULL is bound if the converter
                // returns null.
                String _tmp = StatisticsDao_Impl.this.__statisticsTypeConverters.fromStatisticsType(value.getType());
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, _tmp);
                }
                if (value.getReferenceId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getReferenceId());
                }
                // Value and timestamp are primitives, so they are always bound and never NULL.
                statement.bindDouble(4, value.getValue());
                statement.bindLong(5, value.getTimestamp());
                if (value.getMetadata() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getMetadata());
                }
            }
        };
        this.__preparedStmtOfDeleteOldRecords = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Strict less-than: with before = 1000, a row at timestamp 999 is deleted and a
                // row at 1000 is kept.
                return "DELETE FROM statistics WHERE timestamp < ?";
            }
        };
    }

    @Override // com.quabevel.bingwanext.data.local.dao.StatisticsDao
    public Object deleteOldRecords(final long before, Continuation<? super Unit> $completion) {
        // The true flag marks a write, so Room runs it in its transaction context.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The argument is bound before the transaction opens. endTransaction and release
                // run in finally even if the delete throws, which rolls the delete back and
                // returns the shared statement.
                SupportSQLiteStatement _stmt = StatisticsDao_Impl.this.__preparedStmtOfDeleteOldRecords.acquire();
                _stmt.bindLong(1, before);
                StatisticsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    StatisticsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    StatisticsDao_Impl.this.__db.endTransaction();
                    StatisticsDao_Impl.this.__preparedStmtOfDeleteOldRecords.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.StatisticsDao
    public Object getRecent(int limit, Continuation<? super List<StatisticsEntity>> continuation) {
        // Returns at most limit rows, newest timestamp first, as one snapshot that does not update
        // later.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM statistics ORDER BY timestamp DESC LIMIT ?", 1);
        _statement.bindLong(1, limit);
        return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<List<StatisticsEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<StatisticsEntity> call() throws Exception {
                StatisticsType _tmpType;
                Cursor _cursor = DBUtil.query(StatisticsDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
                    int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
                    ArrayList<StatisticsEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
                        // The stored string passes back through the converter, so a NULL or
                        // unknown value becomes whatever toStatisticsType returns for it.
                        _tmpType = StatisticsDao_Impl.this.__statisticsTypeConverters.toStatisticsType(_tmp);
                        String _tmpReferenceId = _cursor.isNull(_cursorIndexOfReferenceId) ? null : _cursor.getString(_cursorIndexOfReferenceId);
                        double _tmpValue = _cursor.getDouble(_cursorIndexOfValue);
                        long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        String _tmpMetadata = _cursor.isNull(_cursorIndexOfMetadata) ? null : _cursor.getString(_cursorIndexOfMetadata);
                        _result.add(new StatisticsEntity(_tmpId, _tmpType, _tmpReferenceId, _tmpValue, _tmpTimestamp, _tmpMetadata));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.StatisticsDao
    public Flow getTotalValueByType(StatisticsType type, long startTime, long endTime) {
        // Sums value for one type over a window that includes both ends: startTime 100 and endTime
        // 200 count rows at 100 and at 200.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("\n        SELECT SUM(value) \n        FROM statistics \n        WHERE type = ? \n        AND timestamp >= ? \n        AND timestamp <= ?\n    ", 3);
        int _argIndex = 1;
        String _tmp = this.__statisticsTypeConverters.fromStatisticsType(type);
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        // Arguments fill slots 1, 2 and 3 in the order type, startTime, endTime, matching the
        // three placeholders.
        int _argIndex2 = _argIndex + 1;
        _statement.bindLong(_argIndex2, startTime);
        _statement.bindLong(_argIndex2 + 1, endTime);
        // The flow runs the callable again each time Room reports a change to the statistics table
        // and emits the new sum.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"statistics"}, new Callable<Double>() {
            @Override // java.util.concurrent.Callable
            public Double call() throws Exception {
                Double _result;
                Cursor _cursor = DBUtil.query(StatisticsDao_Impl.this.__db, _statement, false, null);
                try {
                    // SUM over no matching rows returns one NULL row, so an empty window emits
                    // null rather than 0.
                    if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                        _result = Double.valueOf(_cursor.getDouble(0));
                        return _result;
                    }
                    _result = null;
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The bound query is reused on every re-run of the flow, so it is released when the
            // callable is finalized rather than after each query.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override // com.quabevel.bingwanext.data.local.dao.StatisticsDao
    public Object insert(final StatisticsEntity statistics, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The insert runs inside an explicit transaction; an exception skips
                // setTransactionSuccessful, so endTransaction rolls it back.
                StatisticsDao_Impl.this.__db.beginTransaction();
                try {
                    StatisticsDao_Impl.this.__insertionAdapterOfStatisticsEntity.insert(statistics);
                    StatisticsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    StatisticsDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override // com.quabevel.bingwanext.data.local.dao.StatisticsDao
    public Flow observeByType(StatisticsType type) {
        // Lists every row of one type, newest first, and emits again on each change to statistics;
        // if the converter gives null for the type, NULL is bound and no rows match.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM statistics WHERE type = ? ORDER BY timestamp DESC", 1);
        String _tmp = this.__statisticsTypeConverters.fromStatisticsType(type);
        if (_tmp == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, _tmp);
        }
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"statistics"}, new Callable<List<StatisticsEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<StatisticsEntity> call() throws Exception {
                StatisticsType _tmpType;
                Cursor _cursor = DBUtil.query(StatisticsDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
                    int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    int _cursorIndexOfMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "metadata");
                    ArrayList<StatisticsEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        String _tmp2 = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
                        _tmpType = StatisticsDao_Impl.this.__statisticsTypeConverters.toStatisticsType(_tmp2);
                        String _tmpReferenceId = _cursor.isNull(_cursorIndexOfReferenceId) ? null : _cursor.getString(_cursorIndexOfReferenceId);
                        double _tmpValue = _cursor.getDouble(_cursorIndexOfValue);
                        long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        String _tmpMetadata = _cursor.isNull(_cursorIndexOfMetadata) ? null : _cursor.getString(_cursorIndexOfMetadata);
                        _result.add(new StatisticsEntity(_tmpId, _tmpType, _tmpReferenceId, _tmpValue, _tmpTimestamp, _tmpMetadata));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns an empty list, because the only converter is created directly as a field and none
     * has to be supplied to the database.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
