/*
 * Writes a version 2 database file by hand at the path the app uses, then opens it through
 * RecordRoomDatabase. The test checks that the file comes up at version 3 and that the old row
 * survives unchanged, with currency read as 0.
 */
package com.syvovex.contadordemoedasenotas.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.database.sqlite.SQLiteDatabase;

import com.syvovex.contadordemoedasenotas.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordRoomDatabaseTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    // Database upgrade from version 2
    @Test
    public void version2DatabaseOpensAtVersion3KeepingRows() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("Contador.db");
        // In a fresh test environment the databases folder may not exist, and
        // openOrCreateDatabase() needs it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE records (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `datetime` INTEGER NOT NULL, `coins` INTEGER NOT NULL, `coins_values` TEXT NOT NULL, `notes` INTEGER NOT NULL, `notes_values` TEXT NOT NULL)");
        // Room keeps its schema hash in room_master_table; one row is written so the file looks
        // like one Room created.
        old.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        old.execSQL("INSERT INTO room_master_table VALUES(42, 'version 2 hash')");
        // A single row with id 7, 150 in coins and 20 in notes, which the checks below read back.
        old.execSQL("INSERT INTO records VALUES(7, 'Caixa', 1000, 150, '1, 1, 0, 0, 0, 0', 20, '0, 0, 1, 0, 0, 0')");
        // Sets SQLite's user_version to 2, which Room compares with version 3 when it opens the
        // file.
        old.setVersion(2);
        old.close();

        RecordRoomDatabase database = RecordRoomDatabase.getDatabase(context);
        LiveData<List<Record>> records = database.recordDao().getAllRecords();
        // LiveData only runs its query while it is observed, so an empty observer is enough to
        // load the rows.
        records.observeForever(value -> { });
        Host.settle();
        assertEquals(3, database.getOpenHelper().getWritableDatabase().getVersion());
        assertEquals(1, records.getValue().size());
        Record record = records.getValue().get(0);
        assertEquals(7, record.getId());
        // Currency has no column in the version 2 table, so 0 is the value it gets after the
        // upgrade.
        assertEquals(0, record.getCurrency());
        assertEquals("Caixa", record.getTitle());
        assertEquals(150, record.getCoins());
        assertEquals("0, 0, 1, 0, 0, 0", record.getNotesValues());
    }
}
