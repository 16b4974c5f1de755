package com.taldarel;

/**
 * A row of the workout spinner: a workout (eventId 0) or a scheduled event of the program.
 */
public class ProgSpinnerItem {
    private int progNum = 0;
    private int eventId = 0;
    private String text = "";

    public int getProgNum() { return progNum; }
    public void setProgNum(int progNum) { this.progNum = progNum; }
    public int getEventId() { return eventId; }
    public void setEventId(int eventId) { this.eventId = eventId; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
