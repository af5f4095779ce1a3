/*
 * Forwards log reads and writes to a LogRepository built for each instance; the LiveData list is
 * fetched once at construction.
 */
package com.privetro.batterylevelnotifier;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class LogViewModel extends AndroidViewModel {

    private LogRepository repository;
    private LiveData<List<LogEntry>> logs;

    public LogViewModel(Application application) {
        super(application);
        repository = new LogRepository(application);
        logs = repository.getLogs();
    }

    public void delete(LogEntry logEntry) { repository.delete(logEntry); }

    public void insert(LogEntry logEntry) { repository.insert(logEntry); }
    public void update(LogEntry logEntry) { repository.update(logEntry); }

    LiveData<List<LogEntry>> getLogs() { return logs; }

    /**
     * Blocks on a database query, so it must be called off the main thread.
     */
    public int getCount() { return repository.getCount(); }

    public void clearLogs() { repository.clearLogs(); }
}
