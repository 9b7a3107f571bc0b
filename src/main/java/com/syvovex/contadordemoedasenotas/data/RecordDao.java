package com.syvovex.contadordemoedasenotas.data;

import android.arch.lifecycle.LiveData;

import java.util.List;

// Data Access Object - has methods that define the database interactions.
public interface RecordDao {

    // Delete record by _id
    void deleteById(long id);

    // Update the stored record that has the same _id
    void update(Record record);

    // Insert Record in the table and return its new _id
    long insert(Record record);

    // Get all records in table, sorted by date
    LiveData<List<Record>> getAllRecords();

    // Return Record whose id is ?
    LiveData<List<Record>> getRecord(long id);

    // Return Records whose ids are in the array
    LiveData<List<Record>> getRecords(long[] ids);
}
