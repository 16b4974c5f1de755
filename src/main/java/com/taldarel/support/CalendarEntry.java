/*
 * Holds one schedule entry read from a JSON object, with missing numbers as 0 and missing strings
 * as "" through the opt getters. The start string is parsed once into a Date, which the two text
 * methods then format.
 */
package com.taldarel.support;

import android.content.Context;

import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of the client's schedule. start is "yyyy-MM-dd HH:mm"; a start that does not parse
 * leaves getDate() null.
 */
public class CalendarEntry {
    private int eventId;
    private int scheduledId;
    private int progNum;
    private String type;
    private String title;
    private Date date;

    public CalendarEntry(Context context, JSONObject json) {
        // optInt gives 0 when the key is missing or its value is not a number.
        eventId = json.optInt("event_id");
        type = json.optString("type");
        scheduledId = json.optInt("scheduled_id");
        progNum = json.optInt("prog_num");
        title = json.optString("title");
        // Parsing with a ParsePosition returns null on bad input instead of throwing, and it stops
        // at the end of the pattern. For example, "2024-02-05 18:30" gives 18:30 on that day in
        // the default time zone.
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(json.optString("start"), new ParsePosition(0));
    }

    public int getEventId() { return eventId; }
    public String getType() { return type; }
    public int getScheduledId() { return scheduledId; }
    public int getProgNum() { return progNum; }
    public String getTitle() { return title; }
    public Date getDate() { return date; }

    /** Example: "Mon 5 Feb 2024". */
    public String getDateText() {
        // Both formatters use the default locale and time zone.
        return new SimpleDateFormat("EEE d MMM yyyy").format(date);
    }

    /** Example: "18:30". */
    public String getTimeText24NoAMPM() {
        return new SimpleDateFormat("HH:mm").format(date);
    }
}
