/*
 * Room entity for one charging session in the logs table; the plug-in time is the primary key, so
 * each session needs a distinct start time.
 */
package com.privetro.batterylevelnotifier;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "logs")
public class LogEntry {

    @PrimaryKey
    @ColumnInfo(name = "p_time")
    public long pTime;
    @ColumnInfo(name = "p_level")
    public int pLevel;
    @ColumnInfo(name = "u_time")
    public long uTime;
    @ColumnInfo(name = "u_level")
    public int uLevel;

}
