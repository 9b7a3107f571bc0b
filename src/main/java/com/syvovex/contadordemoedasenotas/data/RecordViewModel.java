/*
 * Exposes the records to the UI through the shared database's DAO. Reads are passed straight
 * through as LiveData. Insert, update and delete are each handed to a new AsyncTask, so the write
 * runs on a background thread and the method returns at once.
 */
package com.syvovex.contadordemoedasenotas.data;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import java.util.List;

public class RecordViewModel extends AndroidViewModel {

    private RecordDao recordDao;
    private LiveData<List<Record>> allRecords;

    public RecordViewModel(Application application) {
        super(application);
        recordDao = RecordRoomDatabase.getDatabase(application).recordDao();
        // Created once per ViewModel, so every observer of getAllRecords shares one query;
        // getRecord and getRecords build a new LiveData and statement on each call.
        allRecords = recordDao.getAllRecords();
    }

    public LiveData<List<Record>> getRecord(long row_id) {
        return recordDao.getRecord(row_id);
    }

    public LiveData<List<Record>> getRecords(long[] row_ids) {
        return recordDao.getRecords(row_ids);
    }

    public void insert(Record record) {
        // A new task is required for every call, because an AsyncTask instance can be executed
        // only once.
        new InsertAsyncTask(recordDao).execute(record);
    }

    public LiveData<List<Record>> getAllRecords() {
        return allRecords;
    }

    public void deleteById(long row_id) {
        new DeleteByIdAsyncTask(recordDao).execute(row_id);
    }

    public void update(Record record) {
        new UpdateAsyncTask(recordDao).execute(record);
    }

    /** Insert App Task function. */
    private static class InsertAsyncTask extends AsyncTask<Record, Void, Void> {

        RecordDao dao;

        InsertAsyncTask(RecordDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(final Record... params) {
            // The new id is written back into the caller's Record on the background thread.
            // Observers of the LiveData learn of the new row through the table invalidation, not
            // through this object.
            params[0].setId(dao.insert(params[0]));
            return null;
        }
    }

    /** Delete App Task function. */
    private static class DeleteByIdAsyncTask extends AsyncTask<Long, Void, Void> {

        RecordDao dao;

        DeleteByIdAsyncTask(RecordDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(final Long... params) {
            // params[0] is a Long that is unboxed for deleteById, so a null element would throw
            // NullPointerException.
            dao.deleteById(params[0]);
            return null;
        }
    }

    private static class UpdateAsyncTask extends AsyncTask<Record, Void, Void> {

        RecordDao dao;

        UpdateAsyncTask(RecordDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(final Record... params) {
            // The whole row is overwritten with this Record's fields, matched by its id.
            dao.update(params[0]);
            return null;
        }
    }
}
