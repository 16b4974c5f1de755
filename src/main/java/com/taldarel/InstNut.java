/*
 * Renders HTML handed over in the launching intent as styled text under a themed action bar. The
 * title and data extras are read once in onCreate, while backTo is read only when Up is pressed,
 * so it decides the destination at that moment.
 */
package com.taldarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows an HTML text (a text attachment, a workout note, program instructions). Extras: title, data, backTo ("home" or "prog": the screen Up returns to).
 */
public class InstNut extends AppCompatActivity {

    PTDUser user;
    CustomColors colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inst_nut_layout);
        user = new PTDUser(this);
        colors = new CustomColors(this);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String data = getIntent().getStringExtra("data");
        ((TextView) findViewById(R.id.inst_nut_text)).setText(Html.fromHtml(data == null ? "" : data, Html.FROM_HTML_MODE_LEGACY));
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.inst_nut_background));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Any backTo other than "prog", including a missing one, returns to MainActivity.
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward and
            // drops the screens above it instead of stacking a new copy.
            Intent intent = new Intent(this, "prog".equals(getIntent().getStringExtra("backTo")) ? ShowProgram.class : MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_logout) {
            // resetAndReauth wipes the stored login before handing back the Authenticate intent,
            // so this screen is finished rather than left for Back.
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
