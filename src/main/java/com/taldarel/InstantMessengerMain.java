/*
 * Lists the enabled messenger channels read from the locally saved channel file, each row showing
 * a name and an unread badge; tapping a row opens ShowMessages with that channel's id. onCreate
 * wires the click listener once, while onResume rebuilds the shared channels list and installs a
 * fresh adapter. Because of this, counts changed elsewhere appear on return. The listener and the
 * adapter both index the same list, so its positions must match what is drawn.
 */
package com.taldarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldarel.support.FileHelper;
import com.taldarel.support.instantMessenger.ImChannel;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The messenger channels saved at the last sync (PTD_channels_data.txt), each enabled one with
 * its name and unread count. Their stored state is read again on every resume.
 */
public class InstantMessengerMain extends AppCompatActivity {

    PTDUser user;
    FileHelper fileHelper;
    ListView channelsList;
    /**
     * Shared by the click listener and the adapter: a row position is an index into this list, so
     * it is only rebuilt in onResume, together with a new adapter.
     */
    ArrayList<ImChannel> channels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_messenger_main);
        getSupportActionBar().setTitle(R.string.im_title);
        new CustomColors(this).updateActionBar(getSupportActionBar());

        user = new PTDUser(this);
        fileHelper = new FileHelper(this);
        channelsList = (ListView) findViewById(R.id.imChannelsList);
        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(InstantMessengerMain.this, ShowMessages.class);
                intent.putExtra("channelId", channels.get(position).getId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first so that a second resume does not append the same channels again after the
        // first load.
        channels.clear();
        try {
            // A missing or malformed file throws into the catch below. The list is left empty, or
            // holding whatever channels were parsed before the failure, and the adapter is still
            // set.
            JSONArray channelsData = new JSONArray(fileHelper.readFromFile("PTD_channels_data.txt"));
            for (int i = 0; i < channelsData.length(); i++) {
                ImChannel channel = new ImChannel(this, channelsData.getJSONObject(i));
                // Disabled channels are skipped, so positions count enabled channels only: with A
                // disabled and B, C enabled, row 0 is B and opens B's id.
                if (channel.getEnabled()) {
                    channels.add(channel);
                }
            }
        } catch (Exception e) {
            Log.e("Exception", "Channels: " + e.toString());
        }
        channelsList.setAdapter(new ArrayAdapter<ImChannel>(this, R.layout.im_channel_row, channels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the ListView passes one, and inflates a new row
                // otherwise.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.im_channel_row, parent, false);
                ImChannel channel = channels.get(position);
                int unread = channel.getUnseenMessageCount();
                ((TextView) row.findViewById(R.id.imChannelName)).setText(channel.getName());
                TextView unreadView = (TextView) row.findViewById(R.id.imChannelUnread);
                unreadView.setText(Integer.toString(unread));
                // GONE rather than INVISIBLE, so a zero count takes no space. The text is still
                // set on every call so that a recycled row never keeps an older count.
                unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                return row;
            }
        });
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
