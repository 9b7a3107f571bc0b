/*
 * Supplies the concrete RecordRoomDatabase that Room opens. It creates the schema for version 3,
 * and after each migration it checks that the records table matches the expected columns exactly.
 * It also forwards open and create events to any registered callbacks. It sets up the invalidation
 * tracker that the DAO's LiveData reads depend on, and it lazily builds a single RecordDao.
 */
package com.syvovex.contadordemoedasenotas.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class RecordRoomDatabase_Impl extends RecordRoomDatabase {
  private volatile RecordDao recordDaoInstance;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 3 must match the schema that MIGRATION_2_3 produces; Room uses it to
    // decide whether to create, migrate or reject an existing file.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `records`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // These columns and their nullability must stay in step with the check in
        // validateMigration() and with Record's fields. Only title may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `records` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `currency` INTEGER NOT NULL, `title` TEXT, `datetime` INTEGER NOT NULL, `coins` INTEGER NOT NULL, `coins_values` TEXT NOT NULL, `notes` INTEGER NOT NULL, `notes_values` TEXT NOT NULL)");
        // Room keeps its identity string in this table; the same string is passed to
        // RoomOpenHelper below, so the two must stay identical.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"91201007bc9f157800b347a2ab55e85b\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The open database and the invalidation tracker are set up before user callbacks run, so
        // a callback that queries sees a ready database.
        RecordRoomDatabase_Impl.this.mDatabase = db;
        RecordRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (RecordRoomDatabase_Impl.this.mCallbacks != null) {
          final int _size = RecordRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            RecordRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        if (RecordRoomDatabase_Impl.this.mCallbacks != null) {
          final int _size = RecordRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            RecordRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase db) {
        // Describes the expected records table. The third argument marks NOT NULL, and the fourth
        // gives the column's position in the primary key (1 for _id, 0 for every other column).
        final HashMap<String, TableInfo.Column> _columnsRecords = new HashMap<String, TableInfo.Column>(8);
        _columnsRecords.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsRecords.put("currency", new TableInfo.Column("currency", "INTEGER", true, 0));
        _columnsRecords.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsRecords.put("datetime", new TableInfo.Column("datetime", "INTEGER", true, 0));
        _columnsRecords.put("coins", new TableInfo.Column("coins", "INTEGER", true, 0));
        _columnsRecords.put("coins_values", new TableInfo.Column("coins_values", "TEXT", true, 0));
        _columnsRecords.put("notes", new TableInfo.Column("notes", "INTEGER", true, 0));
        _columnsRecords.put("notes_values", new TableInfo.Column("notes_values", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecords = new TableInfo("records", _columnsRecords, _foreignKeysRecords, _indicesRecords);
        final TableInfo _existingRecords = TableInfo.read(db, "records");
        // Any difference in columns, types, nullability, keys or indices stops the open with
        // IllegalStateException and prints both the expected and the found schema.
        if (!_infoRecords.equals(_existingRecords)) {
          throw new IllegalStateException("Migration didn't properly handle records(com.syvovex.contadordemoedasenotas.data.Record).\n"
                  + " Expected:\n" + _infoRecords + "\n"
                  + " Found:\n" + _existingRecords);
        }
      }
    }, "91201007bc9f157800b347a2ab55e85b", "4a43a5337a2e896fc34daada279dd489");
    // Uses the configuration's database name and factory, so the file name given in getDatabase
    // becomes the file that is opened.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the records table is tracked; this is the name the DAO's observers subscribe to.
    return new InvalidationTracker(this, "records");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because it writes to the database synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `records`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public RecordDao recordDao() {
    // Double-checked under this instance's lock, so every caller of recordDao() gets the same
    // RecordDao_Impl.
    if (recordDaoInstance != null) {
      return recordDaoInstance;
    } else {
      synchronized(this) {
        if(recordDaoInstance == null) {
          recordDaoInstance = new RecordDao_Impl(this);
        }
        return recordDaoInstance;
      }
    }
  }
}
