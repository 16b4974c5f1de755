package com.taldarel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the trainer's clients (the server's trainers_clients), with "My training" first when the
 * trainer has trainers. A pick switches client as the home client spinner does and opens home.
 */
public class TrainerSelector extends AppCompatActivity {

    PTDUser user;
    ListView list;
    View progressRotator;
    ArrayList<Integer> rowIds = new ArrayList<>();
    ArrayList<Trainer> trainers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainer_selector_layout);
        user = new PTDUser(this);
        list = (ListView) findViewById(R.id.trainer_selector_list);
        progressRotator = findViewById(R.id.rotator_holder);
        getSupportActionBar().setTitle(R.string.select_client);
        new CustomColors(this).updateActionBar(getSupportActionBar());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(rowIds.get(position));
            }
        });
        new LoadTask().execute();
    }

    /**
     * The user's own id is "My training": with several trainers a picker, else the only trainer.
     */
    private void pick(int id) {
        if (id != user.getUserId()) {
            switchTo(user.getUserId(), id);
        } else if (trainers.size() > 1) {
            ArrayList<String> names = new ArrayList<>();
            for (Trainer trainer : trainers) {
                names.add(trainer.getName());
            }
            new AlertDialog.Builder(this)
                    .setTitle("Select Trainer")
                    .setItems(names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switchTo(trainers.get(item).getId(), user.getUserId());
                        }
                    })
                    .show();
        } else {
            switchTo(trainers.get(0).getId(), user.getUserId());
        }
    }

    private void switchTo(int trainerId, int clientId) {
        user.setTrainerId(trainerId);
        user.setClientId(clientId);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private class LoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            progressRotator.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            Map<String, String> postData = new LinkedHashMap<>();
            postData.put("rtype", "checkClientContent");
            postData.put("token", user.getToken());
            postData.put("uid", Integer.toString(user.getUserId()));
            postData.put("cuid", Integer.toString(user.getClientId()));
            postData.put("truid", Integer.toString(user.getTrainerId()));
            postData.put("bundle_id", getApplicationContext().getPackageName());
            postData.put("app_of_trainer_id", Integer.toString(BuildConfig.CUSTTRAINERAPPID));
            try {
                return new FileHelper(TrainerSelector.this).postToServer(postData);
            } catch (Exception e) {
                Log.e("Exception", "TrainerSelector: " + e.toString());
                return "noInternet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressRotator.setVisibility(View.GONE);
            try {
                JSONObject j0 = new JSONObject(result);
                JSONArray clients = new JSONArray(j0.optString("trainers_clients"));
                JSONArray trainersJA = new JSONArray(j0.optString("trainers_trainers"));
                ArrayList<String> names = new ArrayList<>();
                if (trainersJA.length() > 0) {
                    names.add(getString(R.string.my_training));
                    rowIds.add(user.getUserId());
                }
                for (int t = 0; t < clients.length(); t++) {
                    names.add(clients.getJSONObject(t).optString("name"));
                    rowIds.add(Integer.parseInt(clients.getJSONObject(t).optString("id")));
                }
                for (int t = 0; t < trainersJA.length(); t++) {
                    Trainer trainer = new Trainer();
                    trainer.setName(trainersJA.getJSONObject(t).optString("name"));
                    trainer.setId(Integer.parseInt(trainersJA.getJSONObject(t).optString("id")));
                    trainers.add(trainer);
                }
                list.setAdapter(new ArrayAdapter<>(TrainerSelector.this, android.R.layout.simple_list_item_1, names));
            } catch (Exception e) {
                Log.e("Exception", "TrainerSelector: " + e.toString());
                Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
