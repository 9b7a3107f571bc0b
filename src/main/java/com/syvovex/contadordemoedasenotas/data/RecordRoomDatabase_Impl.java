package com.syvovex.contadordemoedasenotas.data;

import android.arch.b.b.f;
import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class RecordRoomDatabase_Impl extends RecordRoomDatabase {
  private volatile RecordDao recordDaoInstance;

  @Override
  protected android.arch.b.a.c b(android.arch.b.b.a_2 configuration) {
    // The 3 here matches the target version of MIGRATION_2_3. The hash literal passed below is the
    // same one written into room_master_table.
    final h _openCallback = new h(configuration, new h.a_2(3) {
      @Override
      public void a(android.arch.b.a.b_2 db) {
        db.c("DROP TABLE IF EXISTS `records`");
      }

      @Override
      public void b(android.arch.b.a.b_2 db) {
        // These columns and their nullability must stay in step with the check in e() and with
        // Record's fields. Only title may be NULL.
        db.c("CREATE TABLE IF NOT EXISTS `records` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `currency` INTEGER NOT NULL, `title` TEXT, `datetime` INTEGER NOT NULL, `coins` INTEGER NOT NULL, `coins_values` TEXT NOT NULL, `notes` INTEGER NOT NULL, `notes_values` TEXT NOT NULL)");
        db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"91201007bc9f157800b347a2ab55e85b\")");
      }

      @Override
      public void c(android.arch.b.a.b_2 db) {
        RecordRoomDatabase_Impl.this.a = db;
        RecordRoomDatabase_Impl.this.a(db);
        if (RecordRoomDatabase_Impl.this.c_3 != null) {
          final int _size = RecordRoomDatabase_Impl.this.c_3.size();
          for (int _i = 0; _i < _size; _i++) {
            ((f.b_2) RecordRoomDatabase_Impl.this.c_3.get(_i)).b(db);
          }
        }
      }

      @Override
      protected void d(android.arch.b.a.b_2 db) {
        if (RecordRoomDatabase_Impl.this.c_3 != null) {
          final int _size = RecordRoomDatabase_Impl.this.c_3.size();
          for (int _i = 0; _i < _size; _i++) {
            ((f.b_2) RecordRoomDatabase_Impl.this.c_3.get(_i)).a(db);
          }
        }
      }

      @Override
      protected void e(android.arch.b.a.b_2 db) {
        // This is the expected shape of records. The boolean mirrors NOT NULL, and the trailing 1
        // appears only on _id, the primary key column.
        final HashMap<String, android.arch.b.b.b.b_2.a_2> _columnsRecords = new HashMap<String, android.arch.b.b.b.b_2.a_2>(8);
        _columnsRecords.put("_id", new android.arch.b.b.b.b_2.a_2("_id", "INTEGER", true, 1));
        _columnsRecords.put("currency", new android.arch.b.b.b.b_2.a_2("currency", "INTEGER", true, 0));
        _columnsRecords.put("title", new android.arch.b.b.b.b_2.a_2("title", "TEXT", false, 0));
        _columnsRecords.put("datetime", new android.arch.b.b.b.b_2.a_2("datetime", "INTEGER", true, 0));
        _columnsRecords.put("coins", new android.arch.b.b.b.b_2.a_2("coins", "INTEGER", true, 0));
        _columnsRecords.put("coins_values", new android.arch.b.b.b.b_2.a_2("coins_values", "TEXT", true, 0));
        _columnsRecords.put("notes", new android.arch.b.b.b.b_2.a_2("notes", "INTEGER", true, 0));
        _columnsRecords.put("notes_values", new android.arch.b.b.b.b_2.a_2("notes_values", "TEXT", true, 0));
        final HashSet<android.arch.b.b.b.b_2.b_3> _foreignKeysRecords = new HashSet<android.arch.b.b.b.b_2.b_3>(0);
        final HashSet<android.arch.b.b.b.b_2.d> _indicesRecords = new HashSet<android.arch.b.b.b.b_2.d>(0);
        final android.arch.b.b.b.b_2 _infoRecords = new android.arch.b.b.b.b_2("records", _columnsRecords, _foreignKeysRecords, _indicesRecords);
        final android.arch.b.b.b.b_2 _existingRecords = android.arch.b.b.b.b_2.a(db, "records");
        // If the table's columns differ, for instance after a migration that left one out, it
        // stops here. The exception text carries both the expected and the found shape.
        if (!_infoRecords.equals(_existingRecords)) {
          throw new IllegalStateException("Migration didn't properly handle records(com.syvovex.contadordemoedasenotas.data.Record).\n"
                  + " Expected:\n" + _infoRecords + "\n"
                  + " Found:\n" + _existingRecords);
        }
      }
    }, "91201007bc9f157800b347a2ab55e85b", "4a43a5337a2e896fc34daada279dd489");
    final android.arch.b.a.c.b_2 _sqliteConfig = android.arch.b.a.c.b_2.a(configuration.b).a(configuration.c).a(_openCallback).a();
    final android.arch.b.a.c _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d c() {
    return new android.arch.b.b.d(this, "records");
  }

  @Override
  public RecordDao recordDao() {
    // The volatile field and the second check under the lock give one RecordDao_Impl per database,
    // even when threads race.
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
