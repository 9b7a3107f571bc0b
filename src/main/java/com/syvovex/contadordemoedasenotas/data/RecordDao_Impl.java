/*
 * Implements RecordDao over a RoomDatabase. Insert, update and delete run synchronously, each
 * inside its own transaction. The three reads instead return LiveData that re-runs its query
 * whenever the records table changes. The constructor prepares the reusable write statements once.
 * Each read method acquires its own RoomSQLiteQuery, binds its arguments a single time and reuses
 * that bound statement for every later recompute. Rows are mapped back to Record by looking up
 * columns by name, building the object through its constructor, and then setting the id, because
 * the constructor has no id parameter.
 */
package com.syvovex.contadordemoedasenotas.data;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RecordDao_Impl implements RecordDao {
  /**
   * Shared by every statement below; it also supplies the transactions and the invalidation
   * tracker that the reads register with.
   */
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapter;

  private final EntityDeletionOrUpdateAdapter deletionAdapter;

  private final EntityDeletionOrUpdateAdapter updateAdapter;

  private final SharedSQLiteStatement deleteByIdStatement;

  public RecordDao_Impl(RoomDatabase db) {
    this.db = db;
    // Prepares the INSERT once and binds each Record's fields to the placeholders in column order.
    this.insertionAdapter = new EntityInsertionAdapter<Record>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement id.
        // For example, a new Record whose id was never set (0) gets a fresh id, while a Record
        // with id 7 is stored as 7, and OR ABORT fails the insert if row 7 already exists.
        return "INSERT OR ABORT INTO `records`(`_id`,`currency`,`title`,`datetime`,`coins`,`coins_values`,`notes`,`notes_values`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCurrency());
        // A null String is bound as SQL NULL, because bindString does not take null; the same
        // check guards coins_values and notes_values.
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        stmt.bindLong(4, value.getDatetime());
        stmt.bindLong(5, value.getCoins());
        if (value.getCoinsValues() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCoinsValues());
        }
        stmt.bindLong(7, value.getNotes());
        if (value.getNotesValues() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNotesValues());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Record>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `records` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Rewrites every column of the row whose _id matches, so a caller must pass a complete Record,
    // not only the changed fields.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Record>(db) {
      @Override
      public String createQuery() {
        // The id is bound twice, at position 1 for SET and at position 9 for WHERE, so the matched
        // row keeps its own id.
        return "UPDATE OR ABORT `records` SET `_id` = ?,`currency` = ?,`title` = ?,`datetime` = ?,`coins` = ?,`coins_values` = ?,`notes` = ?,`notes_values` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCurrency());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        stmt.bindLong(4, value.getDatetime());
        stmt.bindLong(5, value.getCoins());
        if (value.getCoinsValues() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCoinsValues());
        }
        stmt.bindLong(7, value.getNotes());
        if (value.getNotesValues() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getNotesValues());
        }
        stmt.bindLong(9, value.getId());
      }
    };
    // A single compiled DELETE that is reused across calls; deleteById borrows it with acquire()
    // and returns it with release().
    this.deleteByIdStatement = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // SQLite treats == the same as =, so this deletes at most one row, the one with the given
        // primary key.
        final String _query = "DELETE FROM records WHERE _id == ?";
        return _query;
      }
    };
  }

  @Override
  public LiveData<List<Record>> getAllRecords() {
    // Newest first: rows are ordered by the stored datetime value, largest first.
    final String _sql = "SELECT * FROM records ORDER BY datetime DESC";
    // No placeholders, so the statement is acquired with 0 arguments and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute() runs off the main thread when the LiveData becomes active, and again after each
    // invalidate(); getLiveData() hands out the observable side.
    return new ComputableLiveData<List<Record>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Record> compute() {
        return query();
      }

      protected List<Record> query() {
        // The observer is created and registered only on the first compute. Because it is added as
        // a weak observer, the _observer field is what keeps it alive for as long as this LiveData
        // exists.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("records") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any committed change to records, from any DAO method, marks the data stale so
              // compute() runs again and observers receive a fresh list.
              invalidate();
            }
          };
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs the same bound statement on every recompute; the statement stays held until
        // finalize releases it.
        final Cursor _cursor = db.query(_statement);
        try {
          // Indexes are looked up by name, so the column order that SELECT * returns does not
          // matter; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDatetime = _cursor.getColumnIndexOrThrow("datetime");
          final int _cursorIndexOfCoins = _cursor.getColumnIndexOrThrow("coins");
          final int _cursorIndexOfCoinsValues = _cursor.getColumnIndexOrThrow("coins_values");
          final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
          final int _cursorIndexOfNotesValues = _cursor.getColumnIndexOrThrow("notes_values");
          // getCount() presizes the list to the number of rows; an empty table yields an empty
          // list, not null.
          final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Record _item;
            final int _tmpCurrency;
            _tmpCurrency = _cursor.getInt(_cursorIndexOfCurrency);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpDatetime;
            _tmpDatetime = _cursor.getLong(_cursorIndexOfDatetime);
            final int _tmpCoins;
            _tmpCoins = _cursor.getInt(_cursorIndexOfCoins);
            final String _tmpCoinsValues;
            _tmpCoinsValues = _cursor.getString(_cursorIndexOfCoinsValues);
            final int _tmpNotes;
            _tmpNotes = _cursor.getInt(_cursorIndexOfNotes);
            final String _tmpNotesValues;
            _tmpNotesValues = _cursor.getString(_cursorIndexOfNotesValues);
            // Record has no constructor argument for the id, so the object is built first and the
            // _id column is applied with setId afterwards.
            _item = new Record(_tmpCurrency,_tmpTitle,_tmpDatetime,_tmpCoins,_tmpCoinsValues,_tmpNotes,_tmpNotesValues);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // This runs only when the LiveData is garbage collected. The JVM decides when finalize
        // runs, so nothing should depend on when release() is called.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<Record>> getRecord(long id) {
    // Returns a list rather than a single Record: with _id as the primary key it holds one row
    // when the id exists and is empty otherwise.
    final String _sql = "SELECT * FROM records WHERE _id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once here, so every recompute of this LiveData queries the same id.
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<List<Record>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Record> compute() {
        return query();
      }

      protected List<Record> query() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("records") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Row mapping below matches getAllRecords; only the bound statement differs.
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDatetime = _cursor.getColumnIndexOrThrow("datetime");
          final int _cursorIndexOfCoins = _cursor.getColumnIndexOrThrow("coins");
          final int _cursorIndexOfCoinsValues = _cursor.getColumnIndexOrThrow("coins_values");
          final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
          final int _cursorIndexOfNotesValues = _cursor.getColumnIndexOrThrow("notes_values");
          final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Record _item;
            final int _tmpCurrency;
            _tmpCurrency = _cursor.getInt(_cursorIndexOfCurrency);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpDatetime;
            _tmpDatetime = _cursor.getLong(_cursorIndexOfDatetime);
            final int _tmpCoins;
            _tmpCoins = _cursor.getInt(_cursorIndexOfCoins);
            final String _tmpCoinsValues;
            _tmpCoinsValues = _cursor.getString(_cursorIndexOfCoinsValues);
            final int _tmpNotes;
            _tmpNotes = _cursor.getInt(_cursorIndexOfNotes);
            final String _tmpNotesValues;
            _tmpNotesValues = _cursor.getString(_cursorIndexOfNotesValues);
            _item = new Record(_tmpCurrency,_tmpTitle,_tmpDatetime,_tmpCoins,_tmpCoinsValues,_tmpNotes,_tmpNotesValues);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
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
    }.getLiveData();
  }

  @Override
  public LiveData<List<Record>> getRecords(long[] ids) {
    // Builds the IN list at call time because the number of placeholders depends on the array
    // length.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM records WHERE _id IN (");
    // A null array throws NullPointerException here. For ids {4, 9}, the size is 2 and the SQL
    // becomes SELECT * FROM records WHERE _id IN (?,?).
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the ids in array order to positions 1..n, so {4, 9} binds 4 to position 1 and 9 to
    // position 2; the result comes back in database order, not array order.
    for (long _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return new ComputableLiveData<List<Record>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Record> compute() {
        return query();
      }

      protected List<Record> query() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("records") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDatetime = _cursor.getColumnIndexOrThrow("datetime");
          final int _cursorIndexOfCoins = _cursor.getColumnIndexOrThrow("coins");
          final int _cursorIndexOfCoinsValues = _cursor.getColumnIndexOrThrow("coins_values");
          final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("notes");
          final int _cursorIndexOfNotesValues = _cursor.getColumnIndexOrThrow("notes_values");
          final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Record _item_1;
            final int _tmpCurrency;
            _tmpCurrency = _cursor.getInt(_cursorIndexOfCurrency);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final long _tmpDatetime;
            _tmpDatetime = _cursor.getLong(_cursorIndexOfDatetime);
            final int _tmpCoins;
            _tmpCoins = _cursor.getInt(_cursorIndexOfCoins);
            final String _tmpCoinsValues;
            _tmpCoinsValues = _cursor.getString(_cursorIndexOfCoinsValues);
            final int _tmpNotes;
            _tmpNotes = _cursor.getInt(_cursorIndexOfNotes);
            final String _tmpNotesValues;
            _tmpNotesValues = _cursor.getString(_cursorIndexOfNotesValues);
            _item_1 = new Record(_tmpCurrency,_tmpTitle,_tmpDatetime,_tmpCoins,_tmpCoinsValues,_tmpNotes,_tmpNotesValues);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item_1.setId(_tmpId);
            _result.add(_item_1);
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
    }.getLiveData();
  }

  @Override
  public long insert(Record record) {
    // setTransactionSuccessful() is reached only when the adapter call returns normally, while
    // endTransaction() runs in every case through finally. deleteById and update follow the same
    // order.
    this.db.beginTransaction();
    try {
      // Returns the rowid SQLite reports for the new row, which is the assigned id when the
      // Record's id was 0.
      long _result = insertionAdapter.insertAndReturnId(record);
      this.db.setTransactionSuccessful();
      return _result;
    } finally {
      this.db.endTransaction();
    }
  }

  @Override
  public void deleteById(long id) {
    // The statement from acquire() is handed back through release(_stmt) in finally, after
    // endTransaction(), whether or not execution threw.
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
      db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // The count of deleted rows is discarded, so an id that matches no row completes without an
      // error.
      _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
    } finally {
        db.endTransaction();
      deleteByIdStatement.release(_stmt);
    }
  }

  @Override
  public void update(Record record) {
      db.beginTransaction();
    try {
      // handle() binds the Record through updateAdapter and executes it; a Record whose id matches
      // no row changes nothing.
      updateAdapter.handle(record);
        db.setTransactionSuccessful();
    } finally {
        db.endTransaction();
    }
  }
}
