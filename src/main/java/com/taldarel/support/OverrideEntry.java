/*
 * Reads two ids and six prescription fields from one JSON object and exposes them read-only.
 * eventId and entryId together name the scheduled event and the exercise entry that the values
 * apply to.
 */
package com.taldarel.support;

import org.json.JSONObject;

/**
 * Prescription values that replace an exercise entry's planned ones for one scheduled event.
 */
public class OverrideEntry {
    private int eventId;
    private int entryId;
    /**
     * The values are kept as the strings received, and a missing key gives "" because of
     * optString.
     */
    private String sets, reps, tempo, rest, time, intensity;

    public OverrideEntry(JSONObject json) {
        // A missing or non-numeric id becomes 0.
        eventId = json.optInt("event_id");
        entryId = json.optInt("entry_id");
        sets = json.optString("sets");
        reps = json.optString("reps");
        tempo = json.optString("tempo");
        rest = json.optString("rest");
        time = json.optString("time");
        intensity = json.optString("intensity");
    }

    public int getEventId() { return eventId; }
    public int getEntryId() { return entryId; }
    public String getSets() { return sets; }
    public String getReps() { return reps; }
    public String getTempo() { return tempo; }
    public String getRest() { return rest; }
    public String getTime() { return time; }
    public String getIntensity() { return intensity; }
}
