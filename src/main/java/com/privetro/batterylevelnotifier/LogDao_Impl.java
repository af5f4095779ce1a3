/*
 * Implements LogDao with prepared SQL over a RoomDatabase. Each write asserts that it is off the
 * main thread and runs inside a transaction. The transaction is marked successful only after the
 * statement completes, so a throw rolls it back. getAll returns LiveData that reruns its query
 * whenever the invalidation tracker reports a change to logs, while getCount queries once on the
 * calling thread. Entries bind and read in the column order p_time, p_level, u_time, u_level, and
 * p_time is the key for update and delete.
 */
package com.privetro.batterylevelnotifier;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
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
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class LogDao_Impl implements LogDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<LogEntry> __insertionAdapterOfLogEntry;

  private final EntityDeletionOrUpdateAdapter<LogEntry> __deletionAdapterOfLogEntry;

  private final EntityDeletionOrUpdateAdapter<LogEntry> __updateAdapterOfLogEntry;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public LogDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLogEntry = new EntityInsertionAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE leaves an existing row with the same p_time unchanged instead of failing.
        return "INSERT OR IGNORE INTO `logs` (`p_time`,`p_level`,`u_time`,`u_level`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        // Parameter indexes start at 1 and follow the column order of the query.
        stmt.bindLong(1, value.pTime);
        stmt.bindLong(2, value.pLevel);
        stmt.bindLong(3, value.uTime);
        stmt.bindLong(4, value.uLevel);
      }
    };
    this.__deletionAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // Only the key is bound, so the other fields of the passed entry do not affect which row
        // is deleted.
        return "DELETE FROM `logs` WHERE `p_time` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        stmt.bindLong(1, value.pTime);
      }
    };
    this.__updateAdapterOfLogEntry = new EntityDeletionOrUpdateAdapter<LogEntry>(__db) {
      @Override
      public String createQuery() {
        // The same pTime is bound for the new key and for the WHERE clause, so an update never
        // moves a row to another key and does nothing if that key is absent.
        return "UPDATE OR ABORT `logs` SET `p_time` = ?,`p_level` = ?,`u_time` = ?,`u_level` = ? WHERE `p_time` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LogEntry value) {
        stmt.bindLong(1, value.pTime);
        stmt.bindLong(2, value.pLevel);
        stmt.bindLong(3, value.uTime);
        stmt.bindLong(4, value.uLevel);
        stmt.bindLong(5, value.pTime);
      }
    };
    // One compiled statement is shared, so acquire and release must be paired around each use.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM logs";
        return _query;
      }
    };
  }

  @Override
  public void insert(LogEntry logEntry) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __insertionAdapterOfLogEntry.insert(logEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(LogEntry logEntry) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __deletionAdapterOfLogEntry.handle(logEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(LogEntry logEntry) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __updateAdapterOfLogEntry.handle(logEntry);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    __db.assertNotMainThread();
    // Acquired before the transaction and released in the finally block, so the statement is
    // returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<LogEntry>> getAll() {
    final String _sql = "SELECT * FROM logs";
    // The query is released in finalize rather than after one run, because the LiveData may run it
    // many times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument runs the callable without wrapping it in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"logs"}, false, new Callable<List<LogEntry>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<LogEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up once per run and throw if a column is missing.
          final int _cursorIndexOfPTime = CursorUtil.getColumnIndexOrThrow(_cursor, "p_time");
          final int _cursorIndexOfPLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "p_level");
          final int _cursorIndexOfUTime = CursorUtil.getColumnIndexOrThrow(_cursor, "u_time");
          final int _cursorIndexOfULevel = CursorUtil.getColumnIndexOrThrow(_cursor, "u_level");
          final List<LogEntry> _result = new ArrayList<LogEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LogEntry _item;
            _item = new LogEntry();
            _item.pTime = _cursor.getLong(_cursorIndexOfPTime);
            _item.pLevel = _cursor.getInt(_cursorIndexOfPLevel);
            _item.uTime = _cursor.getLong(_cursorIndexOfUTime);
            _item.uLevel = _cursor.getInt(_cursorIndexOfULevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(p_time) FROM logs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT yields one row; the else branch returns 0 if no row comes back.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every entry field is a primitive.
    return Collections.emptyList();
  }
}
