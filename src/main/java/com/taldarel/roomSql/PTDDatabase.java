/*
 * Room database holding the ImChannelsDb table. It is built lazily once per process and shared,
 * and callers reach its DAO through ImChannelsDbModel().
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

/**
 * Room checks the stored schema against this version, so changing ImChannelsDb's columns needs the
 * number raised.
 */
@Database(entities = {ImChannelsDb.class}, version = 1)
@TypeConverters(ImChannelsDb.class)
public abstract class PTDDatabase extends RoomDatabase {

    private static PTDDatabase INSTANCE;

    public abstract ImChannelsDbModel ImChannelsDbModel();

    /**
     * One database for the whole app. Queries may run on the main thread.
     */
    public static synchronized PTDDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the shared instance from holding on to whichever
            // Activity asked first. "ptd_database" is the database file name on the device.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), PTDDatabase.class, "ptd_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
