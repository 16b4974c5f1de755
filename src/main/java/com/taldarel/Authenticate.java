/*
 * Signs the user in. login checks that both fields are filled, then builds the "login" post with
 * the package name and the trainer app id and hands it to LoginTask. LoginTask shows the rotator,
 * posts through FileHelper off the main thread, and then does one of two things. If the server
 * returns errors, it toasts them. Otherwise it stores the returned ids, token, type and name in
 * PTDUser, marks firstLaunch "no" and replaces itself with MainActivity. A failed post or an
 * unreadable reply ends in a connection toast.
 */
package com.taldarel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sign-in: posts "login" to the app server and, on success, stores the user as design.md §3 says
 * and opens the home screen.
 */
public class Authenticate extends AppCompatActivity {

    EditText usernameField;
    EditText passwordField;
    View progressRotator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate_layout);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        progressRotator = findViewById(R.id.rotator_holder);
    }

    /**
     * The sign-in button. An empty field only shows a toast.
     */
    public void login(View v) {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(getBaseContext(), "Please enter your username and password", Toast.LENGTH_LONG).show();
            return;
        }
        // LinkedHashMap keeps the fields in the order they are put.
        Map<String, String> postData = new LinkedHashMap<>();
        postData.put("rtype", "login");
        postData.put("username", username);
        postData.put("password", password);
        postData.put("bundle_id", getApplicationContext().getPackageName());
        // The build-time trainer app id: 1 unless the system property ptd.custTrainerAppId
        // overrides it.
        postData.put("app_of_trainer_id", Integer.toString(BuildConfig.CUSTTRAINERAPPID));
        new LoginTask().execute(postData);
    }

    private class LoginTask extends AsyncTask<Map<String, String>, String, String> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the post starts; onPostExecute hides the rotator again
            // whatever the outcome.
            progressRotator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            try {
                return new FileHelper(Authenticate.this).postToServer(params[0]);
            } catch (Exception e) {
                Log.e("Exception", "login: " + e.toString());
                // "noInternet" is not JSON, so the parse in onPostExecute throws and the
                // connection toast is shown.
                return "noInternet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressRotator.setVisibility(View.GONE);
            try {
                JSONObject j0 = new JSONObject(result);
                JSONArray errors = j0.optJSONArray("errors");
                // Every error is shown, one per line. For example, errors ["a","b"] give the text
                // "a", a newline, then "b".
                if (errors != null && errors.length() > 0) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < errors.length(); i++) {
                        text.append(i > 0 ? "\n" : "").append(errors.optString(i));
                    }
                    Toast.makeText(getBaseContext(), text.toString(), Toast.LENGTH_LONG).show();
                    return;
                }
                // optInt and optString give 0 and "" for missing keys, so a reply without errors
                // is stored even when some fields are absent.
                PTDUser user = new PTDUser(Authenticate.this);
                user.setUserId(j0.optInt("uid"));
                user.setClientId(j0.optInt("uid"));
                user.setTrainerId(j0.optInt("trainer_id"));
                user.setToken(j0.optString("token"));
                user.setType(j0.optString("type"));
                user.setClientUserName(j0.optString("name"));
                SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
                // commit writes synchronously, before the home screen starts.
                prefs.edit().putString("firstLaunch", "no").commit();
                startActivity(new Intent(Authenticate.this, MainActivity.class));
                // finish removes the sign-in screen so that Back does not return to it.
                finish();
            } catch (Exception e) {
                Log.e("Exception", "login reply: " + e.toString());
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }
}
