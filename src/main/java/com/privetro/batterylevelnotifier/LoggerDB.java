/*
 * Room database that holds the log through LogDao, built once per process under the name
 * "logger-db" and shared through getInstance. A version change without a matching migration drops
 * and recreates the database, losing its data.
 */
package com.privetro.batterylevelnotifier;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class LoggerDB extends RoomDatabase {
    public abstract LogDao loggerDao();

    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile LoggerDB instance;
    /**
     * One shared thread for database work, so writes run in the order they are queued.
     */
    static final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    private static RoomDatabase.Callback callback = new RoomDatabase.Callback() {
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            super.onCreate(db);

            //fetch the Dao on a background thread
            dbExecutor.execute(() -> {
                instance.loggerDao();
            });
        }
    };

    //Lazily create the shared database instance
    static LoggerDB getInstance(final Context context) {

        // Double-checked locking: the second check under the lock stops two threads that both saw
        // null from building two databases.
        if (instance == null) {
            synchronized (LoggerDB.class) {
                if (instance == null) {
                    RoomDatabase.Builder<LoggerDB> builder = Room.databaseBuilder(context.getApplicationContext(),
                            LoggerDB.class, "logger-db");

                    builder.addCallback(LoggerDB.callback);
                    builder.fallbackToDestructiveMigration();

                    instance = builder.build();
                }
            }
        }

        return instance;
    }

}
