/*
 * Declares the Room database that holds the records table and hands out one shared instance of it.
 * getDatabase builds the instance lazily with double-checked locking, using the application
 * context and registering the two migrations. Those migrations carry an existing file from schema
 * version 1 up to version 3.
 */
package com.syvovex.contadordemoedasenotas.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

// Database descriptor
public abstract class RecordRoomDatabase extends RoomDatabase {

    // Set the database as a singleton
    private static volatile RecordRoomDatabase INSTANCE;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads from both building it. volatile makes the finished instance visible
     * to other threads.
     */
    static RecordRoomDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (RecordRoomDatabase.class) {
                if (INSTANCE == null) {
                    // Create database here
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            RecordRoomDatabase.class, "Contador.db")
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    // No schema changes from version 1 to 2.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
        }
    };

    // Add 'currency' column to records table.
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // NOT NULL needs a default when adding a column to a table that already has rows, so
            // every existing record gets currency 0.
            database.execSQL("ALTER TABLE records " +
                    " ADD COLUMN currency INTEGER NOT NULL DEFAULT 0");
        }
    };

    /**
     * Implemented in RecordRoomDatabase_Impl, which returns one cached RecordDao per database
     * instance.
     */
    public abstract RecordDao recordDao();
}
