/*
 * Declares the Room queries on the logs table: a row count, an observable list of all rows,
 * insert, update and delete by key, and deleting every row.
 */
package com.privetro.batterylevelnotifier;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface LogDao {

    @Query("SELECT COUNT(p_time) FROM logs")   // returns int count of rows in the table
    int getCount();

    @Query("SELECT * FROM logs")    // for the adapter
    LiveData<List<LogEntry>> getAll();

    /**
     * An entry whose p_time already exists is skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(LogEntry logEntry);

    @Update
    void update(LogEntry logEntry);

    @Query("DELETE FROM logs")
    public void clear();

    @Delete
    void delete(LogEntry logEntry);

}
