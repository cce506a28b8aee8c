/*
 * Declares the Room database with three tables (game history, local game history and online games)
 * and hands out one shared instance, built on first request. Callers reach each table through its
 * DAO getter.
 */
package com.valrivio.joe.jambo.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.valrivio.joe.jambo.db.dao.GameHistoryDAO;
import com.valrivio.joe.jambo.db.dao.LocalGameHistoryDAO;
import com.valrivio.joe.jambo.db.dao.OnlineGameDAO;
import com.valrivio.joe.jambo.db.entity.GameHistoryItem;
import com.valrivio.joe.jambo.db.entity.LocalGameHistoryItem;
import com.valrivio.joe.jambo.db.entity.OnlineGameItem;

/**
 * The app's single database. Room finds the generated MyRoomDatabase_Impl by name.
 */
@Database(entities = {GameHistoryItem.class, LocalGameHistoryItem.class, OnlineGameItem.class}, version = 13)
public abstract class MyRoomDatabase extends RoomDatabase {

    // volatile, so a thread that passes the unlocked null check sees an instance fully built by
    // another thread.
    private static volatile MyRoomDatabase mInstance;

    public abstract GameHistoryDAO gameHistoryDAO();

    public abstract LocalGameHistoryDAO localGameHistoryDAO();

    public abstract OnlineGameDAO onlineGameDAO();

    /**
     * One instance per process. Main thread queries are allowed, since several callers read on
     * the main thread.
     */
    public static MyRoomDatabase getDatabase(final Context context) {
        if (mInstance == null) {
            synchronized (MyRoomDatabase.class) {
                // Checked again under the lock, so two threads that both saw null build only one
                // database.
                if (mInstance == null) {
                    // The application context is kept rather than the caller's, so the singleton
                    // never holds an activity alive.
                    mInstance = Room.databaseBuilder(context.getApplicationContext(),
                            MyRoomDatabase.class, "jambo_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return mInstance;
    }
}
