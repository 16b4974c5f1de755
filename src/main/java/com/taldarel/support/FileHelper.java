package com.taldarel.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.taldarel.BuildConfig;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * App-private files, the indexed pref arrays of prefs "com.taldarel", the network check and the
 * form POST to the app server, shared by the screens.
 */
public class FileHelper {

    Context mContext;

    public FileHelper(Context context) {
        mContext = context;
    }

    /**
     * Replaces the app-private file with the data; a failure is only logged.
     */
    public void writeToFile(String data, String fileName) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(mContext.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Joins the file's lines without separators; "prob" when the file is missing or unreadable.
     */
    public String readFromFile(String fileName) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.openFileInput(fileName), "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            return "prob";
        }
    }

    /**
     * Closes each stream that was opened, ignoring nulls and close failures; for the error paths
     * of the downloads.
     */
    public static void closeQuietly(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Same rule as MainActivity's: a connected WIFI or MOBILE network.
     */
    public boolean haveNetworkConnection() {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (("WIFI".equalsIgnoreCase(ni.getTypeName()) || "MOBILE".equalsIgnoreCase(ni.getTypeName())) && ni.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    /**
     * Posts the map as a UTF-8 form to the app server and returns the reply body; a connection
     * failure or an HTTP error status throws.
     */
    public String postToServer(Map<String, String> postDataParams) throws IOException {
        StringBuilder postData = new StringBuilder();
        for (Map.Entry<String, String> param : postDataParams.entrySet()) {
            if (postData.length() != 0) {
                postData.append('&');
            }
            postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
            postData.append('=');
            postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        byte[] thePostData = postData.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.APP_SERVER_URL).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Content-Length", String.valueOf(thePostData.length));
        connection.setDoOutput(true);
        connection.getOutputStream().write(thePostData);
        InputStream is = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) > 0) {
            body.write(buffer, 0, len);
        }
        is.close();
        return body.toString("UTF-8");
    }

    /**
     * Saves the map as a JSON object in an app-private file.
     */
    public void writeMapToFile(Map<String, String> map, String fileName) {
        writeToFile(new JSONObject(map).toString(), fileName);
    }

    /**
     * Reads a map saved by writeMapToFile; empty when the file is missing or not a map.
     */
    public Map<String, String> readMapFromFile(String fileName) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject j0 = new JSONObject(readFromFile(fileName));
            Iterator<String> keys = j0.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, j0.optString(key));
            }
        } catch (Exception e) {
            Log.e("Exception", "readMapFromFile: " + e.toString());
        }
        return map;
    }

    /**
     * The layout of MainActivity.loadArray: name_size plus name_0 to name_(size-1).
     */
    public String[] loadArray(String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", 0);
        int size = prefs.getInt(arrayName + "_size", 0);
        String[] array = new String[size];
        for (int i = 0; i < size; i++) {
            array[i] = prefs.getString(arrayName + "_" + i, null);
        }
        return array;
    }

    /**
     * The layout of MainActivity.saveArray; keys past the new size are removed.
     */
    public boolean saveArray(String[] array, String arrayName) {
        SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", 0);
        int prevSize = prefs.getInt(arrayName + "_size", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName + "_size", array.length);
        for (int i = 0; i < array.length; i++) {
            editor.putString(arrayName + "_" + i, array[i]);
        }
        for (int i = array.length; i < prevSize; i++) {
            editor.remove(arrayName + "_" + i);
        }
        return editor.commit();
    }

    public void addToSavedArrayNoDuplicate(String value, String arrayName) {
        ArrayList<String> list = new ArrayList<>();
        for (String item : loadArray(arrayName)) {
            list.add(item);
        }
        if (!list.contains(value)) {
            list.add(value);
            saveArray(list.toArray(new String[0]), arrayName);
        }
    }

    public void removeFromSavedArray(String value, String arrayName) {
        ArrayList<String> list = new ArrayList<>();
        for (String item : loadArray(arrayName)) {
            if (!value.equals(item)) {
                list.add(item);
            }
        }
        saveArray(list.toArray(new String[0]), arrayName);
    }
}
