/*
 * Room table row for one messenger channel, keyed by id. The class also holds the Date and Long
 * converters that PTDDatabase registers through @TypeConverters, which lets lastMessageTime be
 * stored as a column.
 */
package com.taldarel.roomSql;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverter;
import android.support.annotation.NonNull;

import java.util.Date;

/**
 * One stored messenger channel. The unseen message keys are kept joined with commas.
 */
@Entity
public class ImChannelsDb {

    /**
     * As the primary key, id decides which row addImChannel's REPLACE overwrites: a second channel
     * with the same id replaces the first.
     */
    @PrimaryKey
    @NonNull
    public String id;
    public String name;
    public Date lastMessageTime;
    public String unseenMessageKeysImploded;
    public Boolean enabled;

    public ImChannelsDb(@NonNull String id, String name, Date lastMessageTime, String unseenMessageKeysImploded, Boolean enabled) {
        this.id = id;
        this.name = name;
        this.lastMessageTime = lastMessageTime;
        this.unseenMessageKeysImploded = unseenMessageKeysImploded;
        this.enabled = enabled;
    }

    // Dates are stored as milliseconds since 1970.
    @TypeConverter
    public static Long dateToLong(Date date) {
        // A null date stays null, so a channel with no last message time is stored as NULL and
        // read back as null by longToDate.
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date longToDate(Long time) {
        return time == null ? null : new Date(time);
    }
}
