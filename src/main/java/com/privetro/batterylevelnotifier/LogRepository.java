/*
 * Wraps the DAO of the LoggerDB instance. Writes are queued on LoggerDB.dbExecutor so callers
 * return at once, while the LiveData list is fetched once here and handed to every reader.
 */
package com.privetro.batterylevelnotifier;

import android.app.Application;

import androidx.lifecycle.LiveData;

import java.util.List;

public class LogRepository {

    private LogDao dao;
    private LiveData<List<LogEntry>> logs;

    LogRepository(Application application) {
        LoggerDB db = LoggerDB.getInstance(application);
        dao = db.loggerDao();
        logs = dao.getAll();
    }

    void clearLogs() {
        LoggerDB.dbExecutor.execute(() -> {
            dao.clear();
        });
    }


    LiveData<List<LogEntry>> getLogs() {
        return logs;
    }

    /**
     * Runs on the calling thread, which the DAO requires not to be the main thread.
     */
    int getCount() { return dao.getCount(); }   // calling room's getCount()

    void update(LogEntry logEntry) {
        LoggerDB.dbExecutor.execute(() -> {
            dao.update(logEntry);
        });
    }

    void delete(LogEntry logEntry) {
        LoggerDB.dbExecutor.execute(() -> {
            dao.delete(logEntry);
        });
    }

    void insert(LogEntry logEntry) {
        LoggerDB.dbExecutor.execute(() -> {
            dao.insert(logEntry);
        });
    }
}
