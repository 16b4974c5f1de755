/*
 * Room DAO for ImChannelsDb rows, with one insert-or-replace and two reads, whose implementation
 * PTDDatabase supplies.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ImChannelsDbModel {

    /** A row with the same id is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addImChannel(ImChannelsDb imChannelsDb);

    /**
     * Because id is the primary key, the list holds zero or one row, and it is empty when the
     * channel was never stored.
     */
    @Query("SELECT * FROM ImChannelsDb WHERE id = :id")
    List<ImChannelsDb> getChannel(String id);

    @Query("SELECT * FROM ImChannelsDb")
    List<ImChannelsDb> getAllChannels();
}
