/*
 * Lists the client's progress photos from the saved sheet (PTD_progress_photo_sheet_<id>.txt,
 * {"photos":[{date, title, url}]}): date, title and the image, fetched from its url.
 */
package com.taldarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldarel.support.FileHelper;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the whole photo list once in onCreate. Each entry gets a date line, a larger title and an
 * empty ImageView; its own LoadPhotoTask fills that ImageView later, so images can appear in any
 * order.
 */
public class ProgressPhotoSheet extends AppCompatActivity {

    PTDUser user;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = new PTDUser(this);
        colors = new CustomColors(this);
        setContentView(R.layout.progress_photo_sheet_layout);
        setTitle(R.string.progress_photos_title);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.progress_photos_main));
        ViewGroup holder = (ViewGroup) findViewById(R.id.progress_photos_holder);

        SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
        // The sheet id is stored per client under "PPIdForUser" plus the client id; with no entry
        // it is 0, giving the file name PTD_progress_photo_sheet_0.txt.
        int sheetId = prefs.getInt("PPIdForUser" + Integer.toString(user.getClientId()), 0);
        // sheet is used directly below with no null check, so readSheet has to return an object
        // even when no file is saved.
        JSONObject sheet = FoodDiary.readSheet(new FileHelper(this), "PTD_progress_photo_sheet_" + sheetId + ".txt");
        JSONArray photos = sheet.optJSONArray("photos");
        // The null check sits in the loop condition, so a sheet without a photos array just adds
        // no views.
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            TextView dateView = new TextView(this);
            // optString yields an empty string for a missing field, so a photo without a date or
            // title gets a blank line instead of an exception.
            dateView.setText(photo.optString("date"));
            holder.addView(dateView);
            TextView titleView = new TextView(this);
            titleView.setText(photo.optString("title"));
            titleView.setTextSize(18);
            holder.addView(titleView);
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            // Padding is in raw pixels: 10 above the image and 30 below it, separating it from the
            // next photo's date.
            imageView.setPadding(0, 10, 0, 30);
            holder.addView(imageView);
            // One task per photo, so the text lines show at once and each image fills in as its
            // own download completes.
            new LoadPhotoTask(imageView).execute(photo.optString("url"));
        }
    }

    static class LoadPhotoTask extends AsyncTask<String, String, Bitmap> {
        /**
         * Target view set by the constructor and touched only in onPostExecute, on the UI thread.
         */
        ImageView imageView;

        LoadPhotoTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                InputStream in = new URL(urls[0]).openStream();
                // decodeStream gives null for data that isn't a decodable image, which
                // onPostExecute treats the same as a failed download.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                return bitmap;
            } catch (Exception e) {
                Log.e("Exception", "pp1: " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On any failure the ImageView stays empty but still keeps its padding.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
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
