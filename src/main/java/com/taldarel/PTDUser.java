/*
 * Carries the logged-in identity and the currently chosen client, trainer, event and program,
 * cached in fields and persisted in the app's private shared preferences. The constructor loads
 * each value with a default: zero ids, an empty token, type "client" and program number 1.
 * Instances do not observe one another, so an instance built before another one writes keeps its
 * old values. resetAndReauth removes only the login keys and returns the intent that restarts
 * authentication.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The signed-in user and the current client, trainer and program, kept in prefs "com.taldarel".
 * Values are read once on construction and every setter writes through, so a PTDUser built later
 * by another screen sees them.
 */
public class PTDUser {

    Context mContext;
    SharedPreferences prefs;
    int userId;
    int clientId;
    int trainerId;
    String token;
    String type;
    public int eventId;
    int programId;
    int programNumber;
    String programTitle;
    String clientUserName;

    public PTDUser(Context context) {
        mContext = context;
        // ProgressPhotoSheet reads this same preferences file directly, for its per-client photo
        // sheet id.
        prefs = context.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        userId = prefs.getInt("userId", 0);
        clientId = prefs.getInt("clientId", 0);
        trainerId = prefs.getInt("trainerId", 0);
        token = prefs.getString("token", "");
        type = prefs.getString("type", "client");
        eventId = prefs.getInt("eventId", 0);
        programId = prefs.getInt("programId", 0);
        programNumber = prefs.getInt("programNumber", 1);
        programTitle = prefs.getString("programTitle", "");
        // The key depends on the clientId loaded just above, so this line must stay after it; each
        // client id has its own stored name.
        clientUserName = prefs.getString("username" + clientId, "");
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
        // commit writes synchronously and blocks until the value is stored, so a PTDUser
        // constructed right afterwards reads the new value.
        prefs.edit().putInt("userId", userId).commit();
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
        prefs.edit().putInt("clientId", clientId).commit();
    }

    public int getTrainerId() {
        return trainerId;
    }

    public void setTrainerId(int trainerId) {
        this.trainerId = trainerId;
        prefs.edit().putInt("trainerId", trainerId).commit();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        prefs.edit().putString("token", token).commit();
    }

    /**
     * "client", "trainer" or "admin".
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
        prefs.edit().putString("type", type).commit();
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
        prefs.edit().putInt("eventId", eventId).commit();
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
        prefs.edit().putInt("programId", programId).commit();
    }

    public int getProgramNumber() {
        return programNumber;
    }

    public void setProgramNumber(int programNumber) {
        this.programNumber = programNumber;
        prefs.edit().putInt("programNumber", programNumber).commit();
    }

    public String getProgramTitle() {
        return programTitle;
    }

    public void setProgramTitle(String programTitle) {
        this.programTitle = programTitle;
        prefs.edit().putString("programTitle", programTitle).commit();
    }

    public String getClientUserName() {
        return clientUserName;
    }

    /**
     * Stored as "username" + the current client id, the key MainActivity reads back.
     */
    public void setClientUserName(String clientUserName) {
        this.clientUserName = clientUserName;
        // Keyed by the clientId held at this moment, so set the client id first. Changing the
        // client afterwards neither moves this name nor reloads clientUserName for the new client.
        prefs.edit().putString("username" + clientId, clientUserName).commit();
    }

    /**
     * Clears the stored login (firstLaunch, ids, token, type) and returns an intent for
     * Authenticate that clears the task.
     */
    public Intent resetAndReauth() {
        // eventId, programId, programNumber, programTitle and the per-client usernames are left
        // untouched both in prefs and in the fields.
        prefs.edit().remove("firstLaunch").remove("userId").remove("clientId").remove("trainerId")
                .remove("token").remove("type").commit();
        userId = clientId = trainerId = 0;
        token = "";
        type = "client";
        Intent intent = new Intent(mContext, Authenticate.class);
        // CLEAR_TASK only takes effect together with NEW_TASK; it removes every screen of the
        // current task, so Back cannot lead into a logged-out screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
