/*
 * Runs the home screen. On start it sends first-run or client-less users to Authenticate;
 * otherwise it fills the program, client, coaching and attachment spinners from SharedPreferences
 * and files saved by earlier runs, then, when a network is up, from one form POST to the app
 * server run by AsyncTaskRunner. Each section of the server's JSON reply is handled by its own
 * dealWith, save or update method, which stores ids in prefs and data in files keyed by the
 * current client id, so a later offline start can rebuild the screen. All four spinners share one
 * pattern: attaching a listener clears a flag, the first selection event only sets it again, and
 * only later picks open another activity. Attachments go from parseAttachments into per-type
 * lists, are flattened into attachmentSpinnerItems, and can be downloaded by two chained tasks
 * into the PTDVideos folder.
 */
package com.taldarel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldarel.support.FileHelper;
import com.taldarel.support.Helper;
import com.taldarel.support.ScheduleNotificationAlarmSetter;
import com.taldarel.support.TextAttachment;
import com.taldarel.support.TimeHelper;
import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	/**
	 * The spinners and button groups are looked up only on the logged-in branch of onCreate, and
	 * every method that touches them assumes that branch ran.
	 */
	NDSpinner        programSpinner;
	NDSpinner        clientSpinner;
	NDSpinner        coachingSpinner;
	NDSpinner attachmentsSpinner;
	/**
	 * Supplies the user, client, trainer and program ids from which the server request, the pref
	 * keys and the file names are built; changing the client id changes which saved data is read
	 * on the next onCreate.
	 */
	PTDUser          user;
	Context          mContext;
	TimeHelper       timeHelper = new TimeHelper();
	FileHelper      fileHelper;
	CustomColors colors;
	ImHelper           imHelper;
	/**
	 * Made visible by startProgress and hidden by endProgressBar around the server request in
	 * AsyncTaskRunner.
	 */
	ViewGroup      progressRotator;
	ViewGroup      programButton;
	ViewGroup      coachingButton;
	ViewGroup      scheduleButton;
	ViewGroup      messengerButton;
	/**
	 * Its text and visibility are set only by setNewMessagesNum.
	 */
	TextView       messengerButtonBadge;
	
	/**
	 * Read from prefs by checkSchedule and overwritten by dealWithScheduleEntries;
	 * showHideideScheduleButton turns it into the schedule button's visibility.
	 */
	boolean                     hasSchedule;
	/**
	 * Ids of the per-client coaching sheets. A value of 0 means the client has none, and
	 * populateCoachingSpinner lists an entry only for ids above 0.
	 */
	int                         foodDiaryId          = 0;
	int                         adheranceChartId     = 0;
	int                         resultsTrackingSheetId     = 0;
	int                         progressPhotoSheetId = 0;
	/**
	 * Each flag is cleared when its listener is attached. The listener treats the first
	 * onItemSelected call, which Android fires for the initial selection, only as a signal to set
	 * the flag, so only later user picks act.
	 */
	boolean                     spinnerListenerSet   = false;
	boolean                     coachingSpinnerListenerSet   = false;
	boolean                     clientSpinnerListenerSet   = false;
	boolean                     attachmentsSpinnerSet   = false;
	ArrayList<ImChannel>        imChannels           = new ArrayList<>();
	/**
	 * The last unread count applied to the messenger badge.
	 */
	Integer                     newMessagesNum       = 0;
	/**
	 * Name and id pairs behind programSpinner. chooseProgram maps the selected title back to an id
	 * by name, so the adapter strings and these entries must use the same titles.
	 */
	ArrayList<Program>          Programs             = new ArrayList<>();
	/**
	 * Appended to by both the saved-client path and the server path and not cleared in this class,
	 * so a name can occur more than once; the client listener keeps the last match.
	 */
	ArrayList<Client>           clients              = new ArrayList<>();
	/**
	 * Filled from the server's trainers_trainers array and used when a trainer or admin picks
	 * their own training.
	 */
	ArrayList<Trainer>          trainers             = new ArrayList<>();
	
	/**
	 * getPtdPrograms records its caught failure in this outer list, not in AsyncTaskRunner's own
	 * list of the same name.
	 */
	List<Exception>             exceptions  = new ArrayList<Exception>();
	/**
	 * Collects every failure from AsyncDownloadAndSaveAttachments so they are logged together when
	 * the task ends; nothing here clears it, so entries from earlier runs are logged again.
	 */
	List<Exception>             attachmentExceptions = new ArrayList<Exception>();
	
	/**
	 * Per-type lists rebuilt by parseAttachments. An attachmentSpinnerItem's posInTypeArray is an
	 * index into the list that matches its type.
	 */
	ArrayList<attachment>       Pdfs                        = new ArrayList<>();
	ArrayList<attachment>       Videos                      = new ArrayList<>();
	ArrayList<attachment>       Spreadsheets                = new ArrayList<>();
	ArrayList<TextAttachment>   Texts                       = new ArrayList<>();
	
	/**
	 * Spinner rows in a fixed order: PDFs, then videos, spreadsheets and texts. A row's index
	 * equals the adapter position, and both the attachment listener and AttachmentsAdapter rely on
	 * that.
	 */
	ArrayList<attachmentSpinnerItem> attachmentSpinnerItems = new ArrayList<>();
	
	
	/**
	 * The whole setup sits in one try, so any failure is only logged with the first stack frame's
	 * line number and leaves a partly built screen.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		
		try {
			
			super.onCreate(savedInstanceState);
			
			mContext = this;
			
			user = new PTDUser(mContext);
			fileHelper = new FileHelper(mContext);
			colors = new CustomColors(mContext);
			imHelper = new ImHelper(mContext);
			// A missing firstLaunch pref reads as "first". Either that or a client id of 0 starts
			// Authenticate and finishes this activity without inflating the layout.
			if (firstLaunch()
					.equals("first") || user.getClientId() == 0) {
				startActivity(new Intent(this, Authenticate.class));
				finish();
			}
			else {
				setContentView(R.layout.activity_main);
				
				coachingSpinner = (NDSpinner) findViewById(R.id.coaching_spinner);
				coachingButton = (ViewGroup) findViewById(R.id.coaching_spinner_button);
				programSpinner = (NDSpinner) findViewById(R.id.prog_spinner);
				programButton = (ViewGroup) findViewById(R.id.program_spinner_button);
				clientSpinner = (NDSpinner) findViewById(R.id.client_spinner);
				attachmentsSpinner = (NDSpinner) findViewById(R.id.attachments_spinner);
				progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
				scheduleButton = (ViewGroup) findViewById(R.id.schedule_button_holder);
				messengerButton = (ViewGroup) findViewById(R.id.messenger_button_holder);
				messengerButtonBadge = (TextView) findViewById(R.id.messenger_button_badge);
				
				// Sets the action bar title from the username saved for the current client id; it
				// is "" if none was saved.
				setUserName(user.getClientId());
				
				// Resets the stored event id to 0 each time the home screen is created.
				user.setEventId(0);
				
				setColors();
				
				// Reschedules notification alarms from whatever schedule data is already saved,
				// before any server reply arrives.
				ScheduleNotificationAlarmSetter setter = new ScheduleNotificationAlarmSetter(mContext);
				setter.setAllAlarms();
				
				// Lets other components push unread counts through local broadcasts on
				// "unread_message_count"; the receiver is the field defined below.
				LocalBroadcastManager.getInstance(mContext)
									 .registerReceiver(updateMUnreadMessageCountReciever, new IntentFilter("unread_message_count"));
				
				// Must run before checkSharedPrefsForFoodAdheranceIds, because getInt throws
				// ClassCastException for an id that is still saved as a string.
				ensureDiaryIdsAreInts();
				checkSharedPrefsForFoodAdheranceIds();
				// This first pass builds coaching entries from the saved ids alone;
				// setupDownloadedAttachments calls it again once saved attachments are parsed,
				// which adds the Attachments entry.
				populateCoachingSpinner();
				checkSchedule();
				setupDownloadedAttachments();
				// Programs recorded earlier for this client, stored as an indexed pref array (see
				// loadArray); the result is empty when nothing was recorded.
				String[] recordedPrograms = loadArray("recordProgramsFor" + Integer.toString(user.getClientId()), MainActivity.this);
				if (recordedPrograms.length > 0) {
					addDownloadedProgsToSpinner(recordedPrograms);
				}
				// Attaching the listeners resets each swallow flag, so the initial selection
				// Android reports after the adapters are set is ignored.
				spinnerListenAndLoad();
				coachingSpinnerListenAndLoad();
				populateClientSpinner();
				populateAttachmentsSpinner();
				
				// Rebuilds the menu so the download item reflects the attachments loaded from the
				// saved reply.
				invalidateOptionsMenu();
				
				// Offline, only the saved data loaded above is shown, and the user is told so.
				if (haveNetworkConnection()) {
					Log.d("PTD", "Checking for client info");
					new AsyncTaskRunner().execute();
				}
				else {
					Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline", Toast.LENGTH_LONG)
						 .show();
				}
			}
		}
		catch (Exception e1) {
			Log.e("Exception", "e1: " + e1.toString() + " " + e1.getStackTrace()[0].getLineNumber());
		}
	}
	
	/**
	 * Releases the unread-count receiver that onCreate registered; one never registered is ignored.
	 */
	@Override
	protected void onDestroy () {
		LocalBroadcastManager.getInstance(this)
							 .unregisterReceiver(updateMUnreadMessageCountReciever);
		super.onDestroy();
	}
	
	private BroadcastReceiver receiver;
	
	/**
	 * Updates the messenger badge from the int extra "count", which is 0 when absent; only the
	 * in-app badge changes, not the launcher badge.
	 */
	public BroadcastReceiver updateMUnreadMessageCountReciever = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			if (intent != null) {
				Integer newNum = intent.getIntExtra("count", 0);
				setNewMessagesNum(newNum);
			}
		}
	};
	
	/**
	 * Runs on every invalidateOptionsMenu call. Trainers and admins get the client picker, the
	 * download item appears only when PDFs, videos or texts exist, and settings is always added;
	 * the order values 1, 3 and 4 set their positions.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		
		getMenuInflater().inflate(R.menu.activity_main_action, menu);
		
		if (user.getType()
				.equals("trainer") || user.getType()
										  .equals("admin")) {
			menu.add(0, R.id.menu_select_client, 1, R.string.select_client)
				.setIcon(R.drawable.ic_action_group)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			MenuItem itemset = menu.findItem(R.id.menu_select_client);
			colors.menuItemColor(itemset);
			
		}
		
		if (!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty() ) {
			menu.add(0, R.id.download_attachments, 3, R.string.download_attachments)
				.setIcon(R.drawable.ic_action_attachment)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			MenuItem itemDownload = menu.findItem(R.id.download_attachments);
			colors.menuItemColor(itemDownload);
		}
		
		menu.add(0, R.id.menu_settings, 4, R.string.settings)
			.setIcon(R.drawable.ic_action_attachment)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		MenuItem itemSettings = menu.findItem(R.id.menu_settings);
		colors.menuItemColor(itemSettings);

		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Logout resets the user and re-authenticates; check_progd repeats the server sync with a new
	 * AsyncTaskRunner, since each task instance runs once; the other items open a dialog, the
	 * client dropdown or settings.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_logout:
				Intent intent = user.resetAndReauth();
				startActivity(intent);
				finish();
				return true;
			case R.id.check_progd:
				if (haveNetworkConnection()) {
					new AsyncTaskRunner().execute();
				}
				else {
					Toast.makeText(getBaseContext(), "Only programs you have downloaded to your device are available offline", Toast.LENGTH_LONG)
						 .show();
				}
				return true;
			case R.id.download_attachments:
				// Downloading starts only after the user confirms and a network is present; Cancel
				// just closes the dialog.
				new AlertDialog.Builder(this)
					.setTitle("Confirm download")
					.setMessage("Click ok to save your attachments to your device. You can then use them even when you are not connected to the internet.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int whichButton) {
							if (haveNetworkConnection()) {
								downloadAttachments();
							}
							else {
								Toast.makeText(getBaseContext(), "You need an internet connection to download attachments", Toast.LENGTH_LONG)
									 .show();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick (DialogInterface dialog, int whichButton) {
						}
					})
					.show();
				return true;
			case R.id.menu_select_client:
				workClientSpinner();
				return true;
			case R.id.menu_settings:
				goSettings();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void goMessages()
	{
		startActivity(new Intent(this, ShowMessages.class));
	}
	
	public void goSettings() {
		startActivity(new Intent(this, Settings.class));
	}
	
	/**
	 * Applies CustomColors to the action bar, the overflow button, the four home icons, the
	 * background and the rotator. saveColors calls it again after server colors are stored, which
	 * repaints the same views.
	 */
	public void setColors() {
			ActionBar actionBar = getSupportActionBar();
			colors.updateActionBar(actionBar);
			colors.setOverflowButtonColor(this);
			
			ImageView coachingIV = (ImageView) findViewById(R.id.coaching_button_icon_iv);
			ImageView programIV = (ImageView) findViewById(R.id.program_button_icon_iv);
			ImageView scheduleIV = (ImageView) findViewById(R.id.schedule_button_icon_iv);
			ImageView messengerIV = (ImageView) findViewById(R.id.messenger_button_icon_iv);
			
			colors.updateButtonImage(programIV);
			colors.updateButtonImage(coachingIV);
			colors.updateButtonImage(scheduleIV);
			colors.updateButtonImage(messengerIV);

			ViewGroup mainLayout=(ViewGroup) findViewById(R.id.main_main);
			colors.updateBackgroundImage(mainLayout);
			colors.updateProgressRotator(progressRotator);
	}
	
	/**
	 * Titles are stored under "p" + id + "title". An unknown id gives "Name not found", and that
	 * text then appears in the program spinner.
	 */
	public String getProgTitle (String progIdPar) {
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		String progTitle = prefs.getString("p" + progIdPar + "title", "Name not found");
		return progTitle;
	}
	
	/**
	 * Fills the client spinner from ids recorded by saveClientNameId after a successful attachment
	 * download, then attaches the listener even when there are none.
	 */
	public void populateClientSpinner() {
		String[] recordedClients = loadArray("downloadedClients", MainActivity.this);
		if (recordedClients.length > 0) {
			addDownloadedClientsToSpinner(recordedClients);
			for (String client : recordedClients) {
				if (client.equals(Integer.toString(user.getUserId()))) {
				}
			}
		}
		clientSpinnerListenAndLoad();
	}
	
	/**
	 * Names come from the "username" + id prefs ("" when unset). A non-numeric id makes parseInt
	 * throw, and the catch keeps the clients added so far but sets no adapter.
	 */
	public void addDownloadedClientsToSpinner (String[] ids) {
		try {
			spinnerListenerSet = false;
			List<String> list = new ArrayList<>();
			for (String clientId : ids) {
				String name = getClientName(clientId);
				list.add(name);
				Client newClient = new Client();
				newClient.setName(name);
				newClient.setId(Integer.parseInt(clientId));
				clients.add(newClient);
			}
			if (list.size() > 0) {
				// A local lookup of the same view as the clientSpinner field.
				NDSpinner clientSpinner = (NDSpinner) findViewById(R.id.client_spinner);
				ArrayAdapter<String> clientdataAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, list);
				clientdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				clientSpinner.setAdapter(clientdataAdapter);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void workClientSpinner() {
		// Opens the dropdown from code; this is the menu_select_client action.
		clientSpinner.performClick();
	}
	
	/**
	 * The client spinner's listener switches the active client or trainer, then relaunches
	 * MainActivity so onCreate reloads everything for the new ids.
	 */
	public void clientSpinnerListenAndLoad() {
		clientSpinnerListenerSet = false;
		clientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected (
				AdapterView<?> parentView, View selectedItemView, int position, long id
			) {
				if (clientSpinnerListenerSet) {
					// Keeps the current client if no row name matches.
					int newClientId = user.getClientId();
					if (clientSpinner.getAdapter()
									 .getCount() > 0) {
						String clientName = clientSpinner.getSelectedItem()
														 .toString();
						// Matching is by display name and the loop does not stop early, so with
						// duplicate names the last entry's id wins.
						for (Client client : clients) {
							if (client.getName()
									  .equals(clientName)) {
								newClientId = client.getId();
							}
						}
						// A trainer or admin selecting their own id (the "my training" row)
						// switches to trainee mode: with several trainers a picker dialog is
						// shown, otherwise the only trainer becomes the trainer and the user
						// becomes the client.
						if (!user.getType()
								 .equals("client") && newClientId == user.getUserId()) {
							if (trainers.size() > 1) {
								trainerChooseTrainer();
							}
							else {
								// Offline the trainers are not known, and the trainer id is kept.
								if (!trainers.isEmpty()) {
									user.setTrainerId(trainers.get(0)
															  .getId());
								}
								user.setClientId(user.getUserId());
								Intent thisIntent = new Intent(MainActivity.this.getBaseContext(), MainActivity.class);
								MainActivity.this.startActivity(thisIntent);
								MainActivity.this.finish();
							}
						}
						else {
							// Any other pick makes the selected person the client and this user
							// the trainer.
							user.setClientId(newClientId);
							user.setTrainerId(user.getUserId());
							// Relaunches with this activity's own intent so onCreate runs again
							// with the new client id.
							Intent resultIntent = getIntent();
							MainActivity.this.startActivity(resultIntent);
							MainActivity.this.finish();
						}
					}
					else {
						Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG)
							 .show();
					}
				}
				else {
					clientSpinnerListenerSet = true;
				}
			}
			
			public void onNothingSelected (AdapterView<?> parentView) {
			
			}
			
		});
	}
	
	/**
	 * Flattens the four typed lists into rows that remember their type and index. Example: 2 PDFs,
	 * 1 video, 0 spreadsheets and 1 text give pdf/0, pdf/1, video/0, text/0, so position 3
	 * resolves to Texts.get(0).
	 */
	public void populateAttachmentsSpinner() {
		attachmentSpinnerItems.clear();
		int p = 0;
		for (attachment pdf : Pdfs) {
			attachmentSpinnerItem ati = new attachmentSpinnerItem();
			ati.setType("pdf");
			ati.setTitle(pdf.getTitle());
			ati.setPosInTypeArray(p);
			attachmentSpinnerItems.add(ati);
			p++;
		}
		p = 0;
		for (attachment vid : Videos) {
			attachmentSpinnerItem ati = new attachmentSpinnerItem();
			ati.setType("video");
			ati.setTitle(vid.getTitle());
			ati.setPosInTypeArray(p);
			attachmentSpinnerItems.add(ati);
			p++;
		}
		p = 0;
		for (attachment sps : Spreadsheets) {
			attachmentSpinnerItem ati = new attachmentSpinnerItem();
			ati.setType("spreadsheet");
			ati.setTitle(sps.getTitle());
			ati.setPosInTypeArray(p);
			attachmentSpinnerItems.add(ati);
			p++;
		}
		p=0;
		for (TextAttachment ta : Texts) {
			attachmentSpinnerItem ati = new attachmentSpinnerItem();
			ati.setType("text");
			ati.setTitle(ta.getTitle());
			ati.setPosInTypeArray(p);
			attachmentSpinnerItems.add(ati);
			p++;
		}
		// Cleared again by attachmentsSpinnerListenAndLoad below; both keep the first event after
		// a rebuild from opening an attachment.
		attachmentsSpinnerSet = false;
		ArrayList<String> list = new ArrayList<>();
		for (attachmentSpinnerItem ati : attachmentSpinnerItems) {
			list.add(ati.getTitle());
		}

		// With no rows a previous adapter is replaced by an empty one; without one none is set.
		if (list.size() > 0 || attachmentsSpinner.getAdapter() != null) {
			AttachmentsAdapter ardataAdapter = new AttachmentsAdapter(mContext, R.layout.attachments_spinner_item_layout, list);
			attachmentsSpinner.setAdapter(ardataAdapter);
		}
		
		// The listener is replaced on every rebuild, and each rebuild resets the flag.
		attachmentsSpinnerListenAndLoad();
	}
	
	public void workAttachmentsSpinner() {
		// Opened from code when "Attachments" is chosen in the coaching spinner.
		attachmentsSpinner.performClick();
	}
	
	/**
	 * The attachment spinner's listener turns the chosen row into a viewer intent for its type,
	 * preferring a local copy where one exists.
	 */
	public void attachmentsSpinnerListenAndLoad() {
		attachmentsSpinnerSet = false;
		attachmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected (
				AdapterView<?> parentView, View selectedItemView, int position, long id
			) {
				if (attachmentsSpinnerSet) {
					
					if (attachmentsSpinner.getAdapter()
										  .getCount() > 0) {
						
						// The adapter position indexes attachmentSpinnerItems directly, which
						// works because both were built from the same list in the same order.
						attachmentSpinnerItem ati = attachmentSpinnerItems.get(position);
						
						if (ati.getType().equals("pdf")) {
							int pos = ati.getPosInTypeArray();
							String file = Pdfs.get(pos)
													   .getFileName();
							String alreadyDownloaded = "no";
							// A PDF counts as downloaded when a file of the same name is in
							// PTDVideos, the folder AsyncDownloadAndSaveAttachments saves both
							// PDFs and videos into.
							ArrayList<String> filesIn = getVideoFileList();
							for (String arrayFile : filesIn) {
								if (arrayFile.equals(file)) {
									alreadyDownloaded = "yes";
								}
							}
							
							String title = Pdfs.get(pos)
											   .getTitle();
							
							String path;
							String fileOrUrl;
							
							// PDFViewer gets either a file URI or the remote URL, and fileOrUrl
							// says which one it is; backTo is "home".
							if (alreadyDownloaded.equals("yes")) {
								File dirx = mContext.getExternalFilesDir(null);
								path = (Uri.fromFile(new File(dirx, File.separator + "PTDVideos/" + file))
											   .toString());
								fileOrUrl = "file";
							}
							else {
								path = Pdfs.get(pos)
									   .getUrl();
								fileOrUrl = "url";
							}
							
							Intent thisIntent = new Intent(MainActivity.this.getBaseContext(), PDFViewer.class);
							thisIntent.putExtra("title", title);
							thisIntent.putExtra("path", path);
							thisIntent.putExtra("fileOrUrl", fileOrUrl);
							thisIntent.putExtra("backTo", "home");
							MainActivity.this.startActivity(thisIntent);
						}else if (ati.getType().equals("text")) {
							// Text attachments carry their content in the intent to InstNut; no
							// file is involved.
							int pos = ati.getPosInTypeArray();
							String content = Texts.get(pos)
														 .getContent();
							
							String title = Texts.get(pos)
												 .getTitle();

							
							Intent thisIntent = new Intent(MainActivity.this.getBaseContext(), InstNut.class);
							thisIntent.putExtra("title", title);
							thisIntent.putExtra("data", content);
							thisIntent.putExtra("backTo", "home");
							MainActivity.this.startActivity(thisIntent);
						}else if (ati.getType().equals("video")) {
							int pos = ati.getPosInTypeArray();
							String file = Videos.get(pos)
											 .getFileName();
							String alreadyDownloaded = "no";
							ArrayList<String> filesIn = getVideoFileList();
							for (String arrayFile : filesIn) {
								if (arrayFile.equals(file)) {
									alreadyDownloaded = "yes";
								}
							}
							// A local copy opens through ACTION_VIEW with a file URI; otherwise
							// the remote URL is handed to the viewer. Both use the video/mp4 type.
							if (alreadyDownloaded.equals("yes")) {
								Intent thisIntent = new Intent(Intent.ACTION_VIEW);
								File dirx = mContext.getExternalFilesDir(null);
								thisIntent.setDataAndType(Uri.fromFile(new File(dirx, File.separator + "PTDVideos/" + file)), "video/mp4");
								MainActivity.this.startActivity(thisIntent);
							}
							else {
								String path = Videos.get(pos)
													.getUrl();
								Uri videoUri = Uri.parse(path);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(videoUri, "video/mp4");
								MainActivity.this.startActivity(intent);
							}
						}else if (ati.getType().equals("spreadsheet")) {
							// Spreadsheets always open from their remote URL, because the download
							// task saves only PDFs and videos.
							int pos = ati.getPosInTypeArray();
							String path = Spreadsheets.get(pos)
									.getUrl();

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(path));
							MainActivity.this.startActivity(intent);
						}
					}
					else {
						Toast.makeText(getBaseContext(), "You don't have any clients", Toast.LENGTH_LONG)
							 .show();
					}
				}
				else {
					attachmentsSpinnerSet = true;
				}
			}

			public void onNothingSelected (AdapterView<?> parentView) {
			}

		});
	}
	
	/**
	 * Shows trainer names in the order of the trainers list, so the tapped index maps to the same
	 * trainer. The choice becomes the trainer and the user becomes their own client, then a fresh
	 * MainActivity replaces this one.
	 */
	private void trainerChooseTrainer() {
		try {
			ArrayList<String> list = new ArrayList<>();
			for (Trainer trainer : trainers) {
				list.add(trainer.getName());
			}
			CharSequence[] items = list.toArray(new CharSequence[list.size()]);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle("Select Trainer");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				public void onClick (DialogInterface dialog, int item) {
					user.setTrainerId(trainers.get(item)
												   .getId());
					user.setClientId(user.getUserId());
					Intent thisIntent = new Intent(MainActivity.this.getBaseContext(), MainActivity.class);
					MainActivity.this.startActivity(thisIntent);
					MainActivity.this.finish();
				}
			});
			builder.show();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the "username" + id pref, giving "" when unset.
	 */
	public String getClientName (String clientNoSaved) {
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		String name = prefs.getString("username" + clientNoSaved, "");
		return name;
	}
	
	/**
	 * Reads the trainers_clients and trainers_trainers JSON arrays, each held as a string inside
	 * the reply. Whenever the user has trainers, a "my training" row with the user's own id comes
	 * first, then one row per client; trainers get no row of their own. If a key is missing,
	 * JSONArray parses "" and throws, and the spinner is left unchanged.
	 */
	public void addItemsOnClientSpinner (String programsList) {
		clientSpinnerListenerSet = false;
		try {
			JSONObject j0 = new JSONObject(programsList);
			String clientsString = j0.optString("trainers_clients");
			JSONArray clients = new JSONArray(clientsString);
			String trainersString = j0.optString("trainers_trainers");
			JSONArray trainers = new JSONArray(trainersString);
			List<String> list = new ArrayList<String>();
			if (trainers.length() > 0) {
				Client newClient=new Client();
				newClient.setName(this.getResources()
						  .getString(R.string.my_training));
				newClient.setId(user.getUserId());
				this.clients.add(newClient);
				list.add(this.getResources()
						  .getString(R.string.my_training));
			}
			for (int t = 0; t < clients.length(); t++) {
				JSONObject thisClient = clients.getJSONObject(t);
				Client newClient=new Client();
				newClient.setName(thisClient.optString("name"));
				// The id arrives as a string and must be numeric; otherwise parseInt throws and
				// the rest of the parse is skipped.
				newClient.setId(Integer.parseInt(thisClient.optString("id")));
				this.clients.add(newClient);
				list.add(thisClient.optString("name"));
			}
			// A refresh replaces the trainers read from the previous reply.
			this.trainers.clear();
			for (int t = 0; t < trainers.length(); t++) {
				JSONObject thisTrainer = trainers.getJSONObject(t);
				Trainer newTrainer=new Trainer();
				newTrainer.setName(thisTrainer.optString("name"));
				newTrainer.setId(Integer.parseInt(thisTrainer.optString("id")));
				this.trainers.add(newTrainer);
			}
			ArrayAdapter<String> clientdataAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item, list);
			clientdataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			clientSpinner.setAdapter(clientdataAdapter);
		}
		catch (Exception e) {
			Log.e("Exception", e.toString());
		}
		
	}
	
	/**
	 * Rebuilds attachments from the reply saved by saveDownloadData. "nofile" means nothing was
	 * saved; any other read result goes to updateAttachments, where "" or "prob" fails the JSON
	 * parse and is only logged.
	 */
	public void setupDownloadedAttachments () {
		String attachmentDataSaved = getDownloadData();
		if (!attachmentDataSaved.equals("nofile")) {
			updateAttachments(attachmentDataSaved);
		}
	}
	
	/**
	 * Returns the firstLaunch pref, which defaults to "first"; it is null only when reading prefs
	 * throws.
	 */
	private String firstLaunch() {
		String firstLaunch = null;
		try {
			SharedPreferences prefs = this.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
			firstLaunch = prefs.getString("firstLaunch", "first");
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return firstLaunch;
	}
	
	/**
	 * Ids are the program ids recorded for offline use, and titles come from getProgTitle. Each
	 * one is also appended to Programs so chooseProgram can map the title back.
	 */
	public void addDownloadedProgsToSpinner (String[] ids) {
		try {
			List<String> list = new ArrayList<>();
			for (String programId : ids) {
				String name = getProgTitle(programId);
				list.add(name);
				Program newProg = new Program();
				newProg.setName(name);
				newProg.setId(programId);
				Programs.add(newProg);
			}
			if (list.size() > 0) {
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						MainActivity.this, android.R.layout.simple_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				programSpinner.setAdapter(dataAdapter);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The entries are fixed strings that chooseCoaching compares exactly, so renaming one needs
	 * the same change there. Example: foodDiaryId 12, other ids 0 and one PDF give "Food Diary",
	 * "Attachments". An empty list hides the coaching button.
	 */
	public void populateCoachingSpinner () {
		try {
			coachingSpinnerListenerSet = false;
			List<String> list = new ArrayList<>();
			if (foodDiaryId > 0) {
				list.add("Food Diary");
			}
			if (adheranceChartId > 0) {
				list.add("Adherence Chart");
			}
			// Unlike the menu's download item, spreadsheets alone are enough for this entry.
			if (!Pdfs.isEmpty() || !Videos.isEmpty() || !Texts.isEmpty() || !Spreadsheets.isEmpty()) {
				list.add("Attachments");
			}
			if (progressPhotoSheetId > 0) {
				list.add("Progress Photos");
			}
			if (resultsTrackingSheetId > 0) {
				list.add("Results Tracking");
			}
			if (list.size() > 0) {
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						MainActivity.this, android.R.layout.simple_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					coachingSpinner.setAdapter(dataAdapter);
					coachingButton.setVisibility(View.VISIBLE);
			}
			else {
				coachingButton.setVisibility(View.GONE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the "programs" JSON array, held as a string in the reply. Each title becomes a spinner
	 * row and a Program entry with program_id kept as a string; Programs is appended to, not
	 * cleared.
	 */
	public void addItemsOnSpinner (String programsList) {
		spinnerListenerSet = false;
		try {
			JSONObject j0 = new JSONObject(programsList);
			String programsString = j0.optString("programs");
			JSONArray programs = new JSONArray(programsString);
			List<String> list = new ArrayList<>();
			for (int t = 0; t < programs.length(); t++) {
				JSONObject thisProg = programs.getJSONObject(t);
				Program newProg = new Program();
				newProg.setName(thisProg.optString("title"));
				newProg.setId(thisProg.optString("program_id"));
				Programs.add(newProg);
				list.add(thisProg.optString("title"));
			}
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					MainActivity.this, android.R.layout.simple_spinner_item, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			programSpinner.setAdapter(dataAdapter);
		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
	public void workSpinner (View v) {
		// The dropdown opens only when Programs has entries, otherwise a toast is shown.
		if (Programs.size() > 0) {
			programSpinner.performClick();
		}
		else {
			Toast.makeText(getBaseContext(), "You don't have any programs yet", Toast.LENGTH_LONG)
				 .show();
		}
	}
	
	/**
	 * The program spinner's listener opens the chosen program, skipping the first event after it
	 * is attached.
	 */
	public void spinnerListenAndLoad () {
		spinnerListenerSet = false;
		programSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected (
				AdapterView<?> parentView, View selectedItemView, int position, long id
			) {
				if (spinnerListenerSet) {
					chooseProgram();
				}
				else {
					spinnerListenerSet = true;
				}
			}
			
			public void onNothingSelected (AdapterView<?> parentView) {
			
			}
			
		});
	}
	
	/**
	 * Opens the coaching dropdown from code.
	 */
	public void workCoachingSpinner (View v) {
		coachingSpinner.performClick();
	}
	
	/**
	 * The coaching spinner's listener follows the same swallow-first pattern before delegating to
	 * chooseCoaching.
	 */
	public void coachingSpinnerListenAndLoad () {
		Log.i("PTD", " 9 set spin");
		coachingSpinnerListenerSet = false;
		coachingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (coachingSpinnerListenerSet) {
					chooseCoaching();
				}
				else {
					coachingSpinnerListenerSet = true;
				}
			}
			
			public void onNothingSelected (AdapterView<?> parentView) {
			
			}

		});
	}
	
	/**
	 * Maps the selected title to an id by scanning Programs, where the last match wins. It stores
	 * the id, program number 1 and the title on the user before starting ShowProgram.
	 */
	public void chooseProgram () {
		if (programSpinner.getAdapter()
					   .getCount() > 0) {
			String programName = programSpinner.getSelectedItem()
											   .toString();
			String programId = null;
			for (Program program : Programs) {
				if (program.getName()
						  .equals(programName)) {
					programId = program.getId();
				}
			}
			Intent thisIntent = new Intent(this, ShowProgram.class);
			user.setProgramId(Integer.parseInt(programId));
			user.setProgramNumber(1);
			user.setProgramTitle(programName);
			startActivity(thisIntent);
		}
		else {
			Toast.makeText(getBaseContext(), "You don't have any programs", Toast.LENGTH_LONG)
				 .show();
		}
	}
	
	/**
	 * Routes the selected fixed label from populateCoachingSpinner to its screen; "Attachments"
	 * opens the attachment dropdown in place instead of a new activity.
	 */
	public void chooseCoaching () {
		if (coachingSpinner.getAdapter()
						.getCount() > 0) {
			String coachingItem = coachingSpinner.getSelectedItem()
											  .toString();
			if (coachingItem.equals("Food Diary")) {
				openFoodDiary();
			}
			if (coachingItem.equals("Adherence Chart")) {
				openAdheranceChart();
			}
			if (coachingItem.equals("Attachments")) {
				workAttachmentsSpinner();
			}
			if (coachingItem.equals("Progress Photos")) {
				openProgressPhotos();
			}
			if (coachingItem.equals("Results Tracking")) {
				openResultsTracking();
			}
		}
		else {
			Log.d("PTD", "10 No coaching for spinner item press");
		}
	}
	
	/**
	 * Performs a blocking POST, so it is called only from the tasks' doInBackground. The two
	 * parameters are not used; all ids come from user. Any exception produces the sentinel
	 * "noInternet", which both tasks check before parsing.
	 */
	public String getPtdPrograms (int userIdPar, int coacheeIdPar) {
		String theServerResult;
		try {
			// A LinkedHashMap keeps insertion order, so the body always lists rtype, token, uid,
			// cuid, truid and so on in this order.
			Map<String, Object> postDataParams = new LinkedHashMap<>();
			postDataParams.put("rtype", "checkClientContent");
			postDataParams.put("token", user.getToken());
			postDataParams.put("uid", Integer.toString(user.getUserId()));
			postDataParams.put("cuid", Integer.toString(user.getClientId()));
			postDataParams.put("truid", Integer.toString(user.getTrainerId()));
			postDataParams.put("bundle_id", this.getApplicationContext()
												.getPackageName());
			postDataParams.put("app_of_trainer_id", Integer.toString(BuildConfig.CUSTTRAINERAPPID));
			postDataParams.put("dev", "dev");
			
			StringBuilder postData = new StringBuilder();
			for (Map.Entry<String, Object> param : postDataParams.entrySet()) {
				// '&' goes only between pairs. For example, uid 5 and cuid 9 encode as
				// "uid=5&cuid=9", with keys and values URL-encoded as UTF-8.
				if (postData.length() != 0) {
					postData.append('&');
				}
				postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
				postData.append('=');
				postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			byte[] thePostData = postData.toString()
										 .getBytes("UTF-8");
			URL url = new URL(BuildConfig.APP_SERVER_URL);
			URLConnection urlConnection = url.openConnection();
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length is the byte count of the UTF-8 body, not its character count.
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(thePostData.length));
			httpURLConnection.setDoOutput(true);
			OutputStream os = httpURLConnection.getOutputStream();
			os.write(thePostData);
			os.close();
			// Reading the response sends the request; an HTTP error status makes getInputStream
			// throw, which also ends in "noInternet".
			InputStream is = httpURLConnection.getInputStream();
			theServerResult = convertStreamToString(is);
			// Also releases the input that convertStreamToString leaves open when a read fails.
			httpURLConnection.disconnect();
		}
		catch (Exception e) {
			e.printStackTrace();
			exceptions.add(e);
			theServerResult = "noInternet";
		}
		return theServerResult;
	}
	
	/**
	 * Treats a non-empty "errors" array as a rejected login: it shows a toast, resets the user and
	 * starts re-authentication. Without an "errors" key the JSONArray parse of "" throws and is
	 * only logged, so nothing happens.
	 */
	public void checkForProblems (String servResponse) {
		try {
			JSONObject j0 = new JSONObject(servResponse);
			String errors = j0.optString("errors");
			JSONArray errorsJA = new JSONArray(errors);
			if (errorsJA.length() > 0) {
				Log.d("PTD", "12 Error contacting server" + servResponse);
				Toast.makeText(getBaseContext(), "Unauthorized Login", Toast.LENGTH_LONG)
					 .show();
				Intent intent = user.resetAndReauth();
				startActivity(intent);
				finish();
			}
		}
		catch (Exception e) {
			Log.e("Exception", "12: " + e.toString());
		}
	}
	
	public void goSchedule (View v) {
		startActivity(new Intent(this, ScheduleActivity.class));
	}
	
	public void goMessenger (View v) {
		startActivity(new Intent(this, InstantMessengerMain.class));
	}
	
	/**
	 * has_calendar_entries is a numeric string turned into a boolean by Helper.intToBoolean. The
	 * flag, true or false, is saved per client and the entries are written to
	 * PTD_Schedule_<clientId>.txt, replacing the old ones, before the button is shown or hidden and
	 * alarms are rescheduled. A missing key makes parseInt throw, which skips the button update
	 * and the alarms.
	 */
	public void dealWithScheduleEntries (String servResponse) {
		
		try {
			JSONObject j0 = new JSONObject(servResponse);
			String hasCalStrint = j0.optString("has_calendar_entries");
			hasSchedule = Helper.intToBoolean(Integer.parseInt(hasCalStrint));
			String calendarEntries = j0.optString("calendar_entries");
			SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("HasSchedule_" + Integer.toString(user.getClientId()), hasSchedule);
			ed.apply();
			String fileName = "PTD_Schedule_" + Integer.toString(user.getClientId()) + ".txt";
			
			fileHelper.writeToFile(calendarEntries, fileName);
			
			showHideideScheduleButton();
			final ScheduleNotificationAlarmSetter setter = new ScheduleNotificationAlarmSetter(mContext);
			setter.setAllAlarms();
		}
		catch (Exception e) {
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	public void showHideideScheduleButton() {
		if (hasSchedule) {
			scheduleButton.setVisibility(View.VISIBLE);
		}
		else {
			scheduleButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Writes the "overrides" value, or "" when it is absent, to a per-client file, replacing the
	 * previous contents.
	 */
	public void dealWithOverrides (String servResponse) {
		
		try {
			JSONObject j0 = new JSONObject(servResponse);
			String overrides = j0.optString("overrides");
			String fileName = "PTD_OverrideData_" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(overrides, fileName);
		}
		catch (Exception e) {
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	/**
	 * Parses the four sheet ids first. A missing id makes parseInt("") throw, and the catch then
	 * skips everything after it, including the spinner refresh. For each id above 0, the id is
	 * saved under a per-client key and its data is written to a file named after the id.
	 */
	public void dealWithFoodDiaryAdheranceChartData (String servResponse) {
		
		try {
			JSONObject j0 = new JSONObject(servResponse);
			foodDiaryId = Integer.parseInt(j0.optString("food_diary_id"));
			adheranceChartId = Integer.parseInt(j0.optString("adherance_chart_id"));
			progressPhotoSheetId = Integer.parseInt(j0.optString("progress_photo_sheet_id"));
			resultsTrackingSheetId = Integer.parseInt(j0.optString("results_sheet_id"));
			String foodDiaryData = j0.optString("food_diary_data");
			// getString throws when the key is absent, unlike the optString calls above.
			String adheranceChartData = j0.getString("adherance_chart_data");
			String progressPhotoSheetData = j0.getString("progress_photo_sheet_data");
			
			if (foodDiaryId > 0) {
				SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("FDIdForUser" + Integer.toString(user.getClientId()), foodDiaryId);
				ed.apply();
				String fileName = "PTD_food_diary_" + Integer.toString(foodDiaryId) + ".txt";
				fileHelper.writeToFile(foodDiaryData, fileName);
			}
			if (adheranceChartId > 0) {
				SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("ACIdForUser" + Integer.toString(user.getClientId()), adheranceChartId);
				ed.apply();
				String fileName = "PTD_adherance_chart_" + adheranceChartId + ".txt";
				fileHelper.writeToFile(adheranceChartData, fileName);
			}
			if (progressPhotoSheetId > 0) {
				SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("PPIdForUser" + Integer.toString(user.getClientId()), progressPhotoSheetId);
				ed.apply();
				String fileName = "PTD_progress_photo_sheet_" + progressPhotoSheetId + ".txt";
				fileHelper.writeToFile(progressPhotoSheetData, fileName);
			}
			// Only the id is stored for results tracking; no data file is written here.
			if (resultsTrackingSheetId > 0) {
				SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("RTIdForUser" + Integer.toString(user.getClientId()), resultsTrackingSheetId);

				ed.apply();
			}
			// Refreshes the coaching entries now that the ids may have changed; it also runs when
			// every id is 0.
			populateCoachingSpinner();
		}
		catch (Exception e) {
			Log.e("Exception", "e3: " + e.toString());
		}
	}
	
	/**
	 * Loads the four sheet ids for the current client, where 0 means none. It relies on
	 * ensureDiaryIdsAreInts having converted any ids still saved as strings.
	 */
	public void checkSharedPrefsForFoodAdheranceIds () {
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		foodDiaryId = prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0);
		adheranceChartId = prefs.getInt("ACIdForUser" + Integer.toString(user.getClientId()), 0);
		progressPhotoSheetId = prefs.getInt("PPIdForUser" + Integer.toString(user.getClientId()), 0);
		resultsTrackingSheetId = prefs.getInt("RTIdForUser" + Integer.toString(user.getClientId()), 0);

	}
	
	/**
	 * Shows or hides the schedule button from the flag last saved for this client, which is false
	 * when never saved.
	 */
	public void checkSchedule () {
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		hasSchedule = prefs.getBoolean("HasSchedule_" + Integer.toString(user.getClientId()), false);
		showHideideScheduleButton();
	}
	
	/**
	 * Only the food diary and adherence chart keys are checked. The getInt calls serve only as
	 * type probes, and their values are discarded.
	 */
	public void ensureDiaryIdsAreInts () {
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		try {
			int foodDiaryId = prefs.getInt("FDIdForUser" + Integer.toString(user.getClientId()), 0);
		}
		catch (ClassCastException e) {
			Integer dumbFoodId = Integer.parseInt(prefs.getString("FDIdForUser" + Integer.toString(user.getClientId()), null));
			
			if (dumbFoodId != null) {
				// The id was stored as a string; store it back to shared prefs as an int.
				prefs.edit()
					 .putInt("FDIdForUser" + Integer.toString(user.getClientId()), dumbFoodId)
					 .apply();
			}
		}
		try {
			int adIntId = prefs.getInt("ACIdForUser" + Integer.toString(user.getClientId()), 0);
		}
		catch (ClassCastException e) {
			Integer dumbAdId = Integer.parseInt(prefs.getString("ACIdForUser" + Integer.toString(user.getClientId()), null));
			
			if (dumbAdId != null) {
				// The id was stored as a string; store it back to shared prefs as an int.
				prefs.edit()
					 .putInt("ACIdForUser" + Integer.toString(user.getClientId()), dumbAdId)
					 .apply();
			}
		}
	}
	
	/**
	 * Sets the client's name from client_name, or "" when absent, and shows it as the action bar
	 * title.
	 */
	public void setAndRecordName (String servResponse) {
		try {
			JSONObject j0 = new JSONObject(servResponse);
			user.setClientUserName(j0.optString("client_name"));
			String name = user.getClientUserName();
			getSupportActionBar().setTitle(name);
		}
		catch (Exception e) {
			Log.e("Exception", "e4: " + e.toString());
		}
	}
	
	/**
	 * The offline counterpart of setAndRecordName, reading the name from the "username" + id pref.
	 */
	public void setUserName (int uIdpar) {
		SharedPreferences prefs = getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		user.setClientUserName(prefs.getString("username" + Integer.toString(uIdpar), ""));
		String name = user.getClientUserName();
		getSupportActionBar().setTitle(name);
	}
	
	public void openFoodDiary () {
		Intent newIntent = new Intent(this, FoodDiary.class);
		// Each entry point passes dateSet "no" to the diary or chart screen.
		newIntent.putExtra("dateSet", "no");
		startActivity(newIntent);
	}
	
	public void openAdheranceChart () {
		Intent newIntent = new Intent(this, Adherence.class);
		newIntent.putExtra("dateSet", "no");
		startActivity(newIntent);
	}
	
	public void openProgressPhotos () {
		Intent newIntent = new Intent(this, ProgressPhotoSheet.class);
		startActivity(newIntent);
	}
	
	public void openResultsTracking () {
		Intent newIntent = new Intent(this, ResultsTrackingSheet.class);
		startActivity(newIntent);
	}
	
	/**
	 * Appends '\n' after every line, so a non-empty result always ends in a newline. On a read
	 * failure it returns "", and the stream is closed only on the success path.
	 */
	public String convertStreamToString (InputStream is) {
		String line;
		String result = "";
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuilder total = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				total.append(line + '\n');
			}
			is.close();
			result = total.toString();
		}
		catch (Exception e) {
			Log.e("Exception", "e5: " + e.toString());
		}
		return result;
	}
	
	/**
	 * Runs the server sync: the rotator is shown before the request, the request runs on a
	 * background thread, and the reply is parsed on the UI thread.
	 */
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {
		
		/**
		 * This list belongs to the task and is filled only when doInBackground itself catches
		 * something.
		 */
		List<Exception> exceptions = new ArrayList<Exception>();
		
		@Override
		protected String doInBackground (String... params) {
			
			String theServerResult = "";
			try {
				theServerResult = getPtdPrograms(user.getUserId(), user.getClientId());
			}
			catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return theServerResult;
		}
		
		@Override
		protected void onPreExecute () {
			startProgress();
		}
		
		@Override
		protected void onProgressUpdate (String... text) {
		
		}
		
		@Override
		protected void onPostExecute (String result) {
			for (Exception e : exceptions) {
				Log.e("Exception", "e6: " + e.toString());
			}
			Log.d("PTD", "3 ma from server " + result);
			endProgressBar();
			// "noInternet" is the sentinel set by getPtdPrograms on any failure; anything else is
			// treated as a JSON reply.
			if (result.equals("noInternet")) {
				Toast.makeText(getBaseContext(), "There was a problem with your internet connection. Try refreshing later.", Toast.LENGTH_LONG)
					 .show();
			}
			else {
				// Every handler parses the reply itself and catches its own errors, so one missing
				// section does not stop the rest. They still run even after checkForProblems has
				// started re-authentication.
				checkForProblems(result);
				addItemsOnSpinner(result);
				addItemsOnClientSpinner(result);
				// Runs before updateAttachments; both refresh the coaching spinner, and the second
				// refresh sees both the new ids and the new attachments.
				dealWithFoodDiaryAdheranceChartData(result);
				dealWithScheduleEntries(result);
				dealWithOverrides(result);
				updateAttachments(result);
				setAndRecordName(result);
				saveColors(result);
				saveMessengerChannels(result);

				// The menu's attachment item depends on the lists that updateAttachments just
				// rebuilt.
				invalidateOptionsMenu();
			}
		}
		
	}
	
	/**
	 * Adds a retry view to the given layout. When a network is present, a tap removes the view and
	 * executes the given runner.
	 */
	public void internetProblem (final ViewGroup layout, final AsyncTaskRunner thisRunner) {
		Toast.makeText(getBaseContext(), "There was a problem with your internet connection", Toast.LENGTH_LONG)
			 .show();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View retryLayout = inflater.inflate(R.layout.retry_layout, null);
		layout.addView(retryLayout);
		retryLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				if (haveNetworkConnection()) {
					layout.removeView(retryLayout);
					thisRunner.execute();
				}
				else {
					Toast.makeText(getBaseContext(), "Only programs you have downloaded to your devide are available offline", Toast.LENGTH_LONG)
						 .show();
				}
			}
		});
	}
	
	/**
	 * Hands the "colors" string to CustomColors, then repaints the screen with the result.
	 */
	public void saveColors (String servResponse) {
		try {
			String colorsString;
			JSONObject j0 = new JSONObject(servResponse);
			 colorsString = j0.optString("colors");
			colors.updateFromServer(colorsString);
			setColors();
		}
		catch (Exception e) {
			Log.e("Exception", e.toString());
		}
	}
	
	/**
	 * Saves messenger_channels to PTD_channels_data.txt and sets both badges from
	 * unseen_message_count; optInt returns 0 when the key is absent, which hides the in-app badge.
	 */
	public void saveMessengerChannels (String servResponse) {
		
		try {
			String channelsData;
			JSONObject j0 = new JSONObject(servResponse);
			channelsData = j0.optString("messenger_channels");
			String fileName = "PTD_channels_data.txt";
			fileHelper.writeToFile(channelsData, fileName);
			int unseen = j0.optInt("unseen_message_count");
			setBadgeNumber(unseen);
			
		}
		catch (Exception e) {
			Log.e("Exception", e.toString());
		}
	}
	
	/**
	 * Returns true when any network reporting type WIFI or MOBILE is connected; other network
	 * types are ignored.
	 */
	private boolean haveNetworkConnection () {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName()
				  .equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					haveConnectedWifi = true;
				}
			}
			if (ni.getTypeName()
				  .equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					haveConnectedMobile = true;
				}
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Arrays are stored as name_size plus name_0 to name_(size-1). For example,
	 * downloadedClients_size 2 reads downloadedClients_0 and downloadedClients_1. A missing size
	 * gives an empty array, and a missing element gives null.
	 */
	public String[] loadArray (String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		int size = prefs.getInt(arrayName + "_size", 0);
		String[] array = new String[size];
		for (int i = 0; i < size; i++) {
			array[i] = prefs.getString(arrayName + "_" + i, null);
		}
		return array;
	}
	
	public void startProgress () {
		progressRotator.setVisibility(View.VISIBLE);
	}
	
	public void endProgressBar () {
		progressRotator.setVisibility(View.GONE);
	}
	
			
	/**
	 * Starts the two-step download: fetch and save the reply first, then fetch the files.
	 */
	public void downloadAttachments () {
		AsyncDownloadAndSaveAttachmentData runner = new AsyncDownloadAndSaveAttachmentData();
		runner.execute();
	}
	
	/**
	 * Requests the same content as AsyncTaskRunner but saves the raw reply per client, so
	 * setupDownloadedAttachments can rebuild the attachment lists offline.
	 */
	private class AsyncDownloadAndSaveAttachmentData extends AsyncTask<String, String, String> {
		
		ProgressDialog dialog;
		List<Exception> exceptions = new ArrayList<>();
		
		@Override
		protected String doInBackground (String... params) {
			
			String theServerResult = "";
			try {
				theServerResult = getPtdPrograms(user.getUserId(), user.getClientId());
			}
			catch (Exception e) {
				e.printStackTrace();
				exceptions.add(e);
			}
			return theServerResult;
		}
		
		@Override
		protected void onPreExecute () {
			// The dialog is indeterminate, and onPostExecute closes it before the file task opens
			// its own.
			dialog = ProgressDialog.show(MainActivity.this, "Downloading phase", "Please wait while your attachments are downloaded and saved", true);
			
		}
		
		@Override
		protected void onProgressUpdate (String... text) {
		
		}
		
		@Override
		protected void onPostExecute (String result) {
			
			for (Exception e : exceptions) {
				Log.e("Exception", "e7: " + e.toString());
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result.equals("noInternet")) {
				Toast.makeText(getBaseContext(), "There was a problem with your internet connection try again later", Toast.LENGTH_LONG)
					 .show();
			}
			else {
				// Saves first, so the file stays on disk even if parsing or the file downloads
				// fail.
				saveDownloadData(result);
				updateAttachments(result);
				AsyncDownloadAndSaveAttachments subRunner = new AsyncDownloadAndSaveAttachments();
				// The file task ignores its parameters and reads Pdfs and Videos directly, which
				// updateAttachments has just refreshed.
				subRunner.execute(new ArrayList[0]);
			}
		}
		
	}
	
	/**
	 * Overwrites PTD_client_home<clientId>.txt with the full reply, not only its attachments
	 * section.
	 */
	public void saveDownloadData (String attachmentData) {
		try {
			String fileName = "PTD_client_home" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(attachmentData, fileName);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "e8: " + e.toString());
		}
	}
	
	/**
	 * Returns the saved reply, or "nofile" or "prob" from readFromFile; it is "" only when
	 * building the name or reading throws something else.
	 */
	public String getDownloadData () {
		String attachmentData = "";
		try {
			String fileName = "PTD_client_home" + Integer.toString(user.getClientId()) + ".txt";
			attachmentData = readFromFile(fileName);
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "e10: " + e.toString());
		}
		return attachmentData;
	}
	
	/**
	 * Reads an app-private file and joins its lines without separators. A missing file returns
	 * "nofile" and any other I/O error returns "prob", and callers compare against those strings.
	 */
	private String readFromFile (String fileName) {
		
		String ret = "";
		InputStream inputStream = null;
		
		try {
			inputStream = openFileInput(fileName);
			
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ((receiveString = bufferedReader.readLine()) != null) {
					stringBuilder.append(receiveString);
				}
				
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Log.e("login activity", "File not found: " + e.toString());
			ret = "nofile";
		}
		catch (IOException e) {
			Log.e("login activity", "Can not read file: " + e.toString());
			FileHelper.closeQuietly(inputStream);
			ret = "prob";
		}
		
		return ret;
	}
	
	/**
	 * Refreshes the attachment lists, the coaching spinner and the attachment spinner together
	 * from one reply; a parse failure leaves all three as they were.
	 */
	public void updateAttachments (String attachmentData) {
		try {
			JSONObject j0 = new JSONObject(attachmentData);
			String attachments = j0.optString("attachments");
			parseAttachments(attachments);
			populateCoachingSpinner();
			populateAttachmentsSpinner();
		}
		catch (Exception e) {
			Log.e("Exception", "e11: " + e.toString());
		}
	}
	
	/**
	 * Each type's key holds a JSON array as a string. PDF, video and spreadsheet records carry
	 * title, url and file; text records carry title and content. A list is cleared just before its
	 * key is parsed, so a failure partway leaves earlier types refreshed, the failing type empty
	 * and later types unchanged.
	 */
	public void parseAttachments (String attachments) {
		try {
			JSONObject j0 = new JSONObject(attachments);
			
			String tempA;
			String pdf, video, text,spreadsheet;
			JSONArray pdfJSA, videoJSA, textJSA,spreadsheetJSA;
			JSONObject thisRecord;
			
			Pdfs.clear();
			pdf = j0.optString("pdf");
			pdfJSA = new JSONArray(pdf);
			for (int p = 0; p < pdfJSA.length(); p++) {
				thisRecord = pdfJSA.getJSONObject(p);
				attachment newAttach = new attachment();
				tempA = thisRecord.optString("title");
				newAttach.setTitle(tempA);
				tempA = thisRecord.optString("url");
				newAttach.setUrl(tempA);
				tempA = thisRecord.optString("file");
				newAttach.setFileName(tempA);
				Pdfs.add(newAttach);
			}
			
			Videos.clear();
			video = j0.optString("video");
			videoJSA = new JSONArray(video);
			for (int p = 0; p < videoJSA.length(); p++) {
				thisRecord = videoJSA.getJSONObject(p);
				attachment newAttach = new attachment();
				tempA = thisRecord.optString("title");
				newAttach.setTitle(tempA);
				tempA = thisRecord.optString("url");
				newAttach.setUrl(tempA);
				tempA = thisRecord.optString("file");
				newAttach.setFileName(tempA);
				Videos.add(newAttach);
			}

			Texts.clear();
			text = j0.optString("text");
			// The raw text array is saved per client before parsing, so it is written even if the
			// parse below fails.
			String fileName = "PTD_Text_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(text, fileName);
			textJSA = new JSONArray(text);
			for (int p = 0; p < textJSA.length(); p++) {
				thisRecord = textJSA.getJSONObject(p);
				TextAttachment newAttach = new TextAttachment();
				tempA = thisRecord.optString("title");
				newAttach.setTitle(tempA);
				tempA = thisRecord.optString("content");
				newAttach.setContent(tempA);
				Texts.add(newAttach);
			}

			Spreadsheets.clear();
			spreadsheet = j0.optString("spreadsheet");
			spreadsheetJSA = new JSONArray(spreadsheet);
			// The spreadsheet array is saved only after it parses successfully.
			String fileNames = "PTD_Spreadsheet_Attachments_" + Integer.toString(user.getClientId()) + ".txt";
			fileHelper.writeToFile(spreadsheet, fileNames);
			for (int p = 0; p < spreadsheetJSA.length(); p++) {
				thisRecord = spreadsheetJSA.getJSONObject(p);
				attachment newAttach = new attachment();
				tempA = thisRecord.optString("title");
				newAttach.setTitle(tempA);
				tempA = thisRecord.optString("url");
				newAttach.setUrl(tempA);
				tempA = thisRecord.optString("file");
				newAttach.setFileName(tempA);
				Spreadsheets.add(newAttach);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads the files of every PDF and video not already in PTDVideos. Files that fail are
	 * deleted and mark the whole run "prob". The dialog is built when the task is constructed,
	 * which happens on the UI thread inside the previous task's onPostExecute.
	 */
	private class AsyncDownloadAndSaveAttachments extends AsyncTask<ArrayList<String>, String, String> {
		
		ProgressDialog dialog = new ProgressDialog(MainActivity.this);
		
		@Override
		protected String doInBackground (ArrayList<String>... params) {
			
			String desc = "";
			String theServerResult = "noProbs";
			// Shows 3% at once so the bar is not empty while the first connection opens.
			publishProgress(Integer.toString(3), desc);
			try {
				// A snapshot of existing file names, taken once; files saved during this run are
				// not added to it.
				ArrayList<String> files = getVideoFileList();
				for (attachment pdf : Pdfs) {
					String url = pdf.getUrl();
					String file2 = pdf.getFileName();
					String pdfTitle = pdf.getTitle();
					boolean needsDownload;
					String alreadyDownloaded = "no";
					String dirx = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";
					for (String arrayFile : files) {
						if (arrayFile.equals(file2)) {
							alreadyDownloaded = "yes";
						}
					}
					needsDownload = alreadyDownloaded.equals("no");
					String downloadResult = "noProbs";
					// A name that would resolve outside the folder is not downloaded and counts as
					// a failure.
					if (needsDownload && !isInsideFolder(new File(dirx), new File(dirx, file2))) {
						attachmentExceptions.add(new IOException("Invalid attachment file name: " + file2));
						needsDownload = false;
						downloadResult = "prob";
					}
					if (needsDownload) {
						FileOutputStream pdfFileOS = null;
						InputStream theInputStreamr = null;
						try {
							URL theURL = new URL(url);
							URLConnection theURLConnection = theURL.openConnection();
							theURLConnection.connect();
							// The length is -1 when the server does not send one, and in that case
							// no percentage is published.
							int fileLength2 = theURLConnection.getContentLength();
							File pdfDir = new File(dirx);
							pdfDir.mkdirs();
							File pdfFile = new File(pdfDir, file2);
							pdfFileOS = new FileOutputStream(pdfFile);
							// The data comes from the connection above, which also gave the length.
							theInputStreamr = theURLConnection.getInputStream();
							byte[] data2 = new byte[1024];
							long total2 = 0;
							int countr;
							while ((countr = theInputStreamr.read(data2)) > 0) {
								pdfFileOS.write(data2, 0, countr);
								total2 += countr;
								if (fileLength2 > 0) {
									// The percentage is taken from bytes so far over the length.
									// For example, 512 of 2048 bytes gives 25. The label names the
									// current file.
									publishProgress(Integer.toString((int) (total2 * 100 / fileLength2)), desc = "PDF: " + pdfTitle);
								}
							}
							pdfFileOS.close();
							theInputStreamr.close();
						}
						catch (Exception e) {
							e.printStackTrace();
							attachmentExceptions.add(e);
							FileHelper.closeQuietly(pdfFileOS, theInputStreamr);
							// Deletes the partial file so the next run does not count it as
							// downloaded.
							String path = dirx + "/" + file2;
							File fileX = new File(path);
							fileX.delete();
							downloadResult = "prob";
						}
					}
					if (downloadResult.equals("prob")) {
						theServerResult = "prob";
					}
				}
				for (attachment video : Videos) {
					String url = video.getUrl();
					String file = video.getFileName();
					String vidTitle = video.getTitle();
					String dira = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos/";
					String alreadyDownloaded = "no";
					for (String arrayFile : files) {
						if (arrayFile.equals(file)) {
							alreadyDownloaded = "yes";
						}
					}
					boolean needsDownload = alreadyDownloaded.equals("no");
					String downloadResult = "noProbs";
					if (needsDownload && !isInsideFolder(new File(dira), new File(dira, file))) {
						attachmentExceptions.add(new IOException("Invalid attachment file name: " + file));
						needsDownload = false;
						downloadResult = "prob";
					}
					if (needsDownload) {
						FileOutputStream f = null;
						InputStream in = null;
						try {
							File vidDir = new File(dira);
							// mkdir creates only the last level, which is enough because
							// getExternalFilesDir returns an existing parent.
							vidDir.mkdir();
							if (!vidDir.exists()) {
								vidDir.mkdir();
							}
							URL theURL = new URL(url);
							HttpURLConnection c = (HttpURLConnection) theURL.openConnection();
							c.setRequestMethod("GET");
							c.connect();
							f = new FileOutputStream(new File(vidDir, file));
							
							in = c.getInputStream();
							
							int len;
							long total = 0;
							int fileLength = c.getContentLength();
							byte[] buffer = new byte[1024];
							while ((len = in.read(buffer)) > 0) {
								f.write(buffer, 0, len);
								total += len;
								if (fileLength > 0) {
									publishProgress(Integer.toString((int) (total * 100 / fileLength)), desc = "Video: " + vidTitle);
								}
							}
							f.close();
							in.close();
							c.disconnect();
						}
						catch (Exception e) {
							e.printStackTrace();
							attachmentExceptions.add(e);
							FileHelper.closeQuietly(f, in);
							String vidPath = dira + "/" + file;
							File fileV = new File(vidPath);
							fileV.delete();
							downloadResult = "prob";
						}
					}
					if (downloadResult.equals("prob")) {
						theServerResult = "prob";
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				attachmentExceptions.add(e);
			}
			// Sets 100% and clears the label before returning.
			publishProgress(Integer.toString(100), desc = "");
			return theServerResult;
		}
		
		@Override
		protected void onPreExecute () {
			try {
				dialog.setIndeterminate(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setProgress(0);
				dialog.setMax(100);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage("Please wait while your attachments are downloaded. This may take a few minutes.");
				dialog.setTitle("Downloading Attachments");
				dialog.show();
			}
			catch (Exception e) {
				e.printStackTrace();
				attachmentExceptions.add(e);
			}
		}
		
		@Override
		protected void onProgressUpdate (String... text) {
			// text[0] is the percentage string and text[1] the label. Both come from every
			// publishProgress call above.
			String desc = text[1];
			dialog.setProgress(Integer.parseInt(text[0]));
			String newMessage = "Please wait while your attachments are downloaded. This may take a few minutes.";
			newMessage = newMessage + "\n\n" + desc;
			dialog.setMessage(newMessage);
			
		}
		
		@Override
		protected void onPostExecute (String result) {
			for (Exception e : attachmentExceptions) {
				Log.e("Exception", "e12: " + e.toString());
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// "prob" means at least one file failed. Only a fully successful run records the
			// client through saveClientNameId, which makes them appear in the offline client
			// spinner.
			if (result.equals("prob")) {
				Toast.makeText(getBaseContext(), "There was a problem downloading your attachments please try again later", Toast.LENGTH_LONG)
					 .show();
			}
			else {
				saveClientNameId();
				Toast.makeText(getBaseContext(), "Attachments downloaded", Toast.LENGTH_LONG)
					 .show();
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and links, and the trailing separator stops a sibling folder
	 * from matching the prefix. For example, base /x/PTDVideos/ accepts /x/PTDVideos/a.pdf but
	 * rejects /x/PTDVideos2/a.pdf and /x/PTDVideos/../a.pdf.
	 */
	private static boolean isInsideFolder (File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	/**
	 * Returns plain file names in PTDVideos; a missing folder makes listFiles return null, which
	 * gives an empty list.
	 */
	public ArrayList<String> getVideoFileList () {
		ArrayList<String> returnList = new ArrayList<>();
		String path = mContext.getExternalFilesDir(null) + File.separator + "PTDVideos";
		File directory = new File(path);
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				returnList.add(fileName);
			}
		}
		return returnList;
	}
	
	
	/**
	 * Moves the current client to the end of the list without duplicating it. For example,
	 * ["4","7"] with client 4 becomes ["7","4"], and with client 9 becomes ["4","7","9"].
	 */
	public void saveClientNameId() {
		String cuid = Integer.toString(user.getClientId());
		ArrayList<String> clients = new ArrayList<>();
		String[] dcids = loadArray("downloadedClients",MainActivity.this);
			for (String clientId : dcids) {
				if (!clientId.equals(cuid)) {
					clients.add(clientId);
				}
			}
		clients.add(cuid);
		String[] clientsArray = new String[clients.size()];
		clients.toArray(clientsArray);
		saveArray(clientsArray, "downloadedClients",MainActivity.this);
	}

	
	/**
	 * Writes the array as name_size plus indexed keys and removes leftovers from a longer earlier
	 * array. For example, shrinking from 5 to 3 puts null into keys _3 and _4, which removes them.
	 * commit writes synchronously and returns whether it succeeded.
	 */
	public boolean saveArray(String[] array, String arrayName, Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("com.taldarel", Context.MODE_PRIVATE);
		int prevSize = prefs.getInt(arrayName + "_size", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(arrayName + "_size", array.length);
		for(int i=0;i<array.length;i++)
			editor.putString(arrayName + "_" + i, array[i]);
		if (prevSize > array.length) {
			for(int i=array.length;i<prevSize;i++)
				editor.putString(arrayName + "_" + i, null);
		}
		return editor.commit();
	}
	
	/**
	 * Updates both the in-app messenger badge and the launcher icon badge through ShortcutBadger
	 * with the same count.
	 */
	private void setBadgeNumber(int unseenBadge) {
		setNewMessagesNum(unseenBadge);
		ShortcutBadger.applyCount(mContext,unseenBadge);
	}
	
	/**
	 * Counts above 20 show "20+", 1 to 20 show the number, and 0 or less hides the badge and
	 * clears its text. For example, 25 becomes "20+" and 7 becomes "7".
	 */
	private void setNewMessagesNum(Integer unseenBadge) {
		newMessagesNum = unseenBadge;
		String theText = "";
		if (unseenBadge > 0) {
			theText = Integer.toString(unseenBadge);
			if (unseenBadge > 20) {
				theText = "20+";
			}
			messengerButtonBadge.setVisibility(View.VISIBLE);
		} else {
			messengerButtonBadge.setVisibility(View.GONE);
		}
		messengerButtonBadge.setText(theText);
		
	}
	
	/**
	 * One attachment spinner row: a type of "pdf", "video", "spreadsheet" or "text", the title it
	 * shows, and its index in the matching typed list.
	 */
	public class attachmentSpinnerItem {
		private String type;
		private String title;
		private int posInTypeArray;
		
		public void setType(String type) {
			this.type = type;
		}
		public String getType() {
			return  type;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getTitle() {
			return  title;
		}
		public void setPosInTypeArray(int posInTypeArray) {
			this.posInTypeArray = posInTypeArray;
		}
		public int getPosInTypeArray() {
			return  posInTypeArray;
		}
	}
	
	/**
	 * A client spinner entry, matched back to its id by display name.
	 */
	public class Client {
		private String clientName;
		private int clientId;
		
		public void setName(String clientName) {
			this.clientName = clientName;
		}
		public String getName() {
			return  clientName;
		}
		public void setId(int clientId) {
			this.clientId = clientId;
		}
		public int getId() {
			return  clientId;
		}
	}
	
	/**
	 * A program spinner entry; the id stays a string until chooseProgram parses it.
	 */
	public class Program {
		private String progName;
		private String progId;
		
		public void setName(String progName) {
			this.progName = progName;
		}
		public String getName() {
			return  progName;
		}
		public void setId(String progId) {
			this.progId = progId;
		}
		public String getId() {
			return  progId;
		}
	}
	
	/**
	 * A downloadable attachment. The url is where it is fetched from, and fileName is both the
	 * local name in PTDVideos and the key for the already-downloaded check.
	 */
	public class attachment {
		private String Title;
		private String Url;
		private String fileName;
		public String getTitle() {
			return Title;
		}
		public void setTitle(String title) {
			Title = title;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}		public String getFileName() {
			return fileName;
		}
		public String getUrl() {
			return Url;
		}
		public void setUrl(String url) {
			Url = url;
		}
	}

	/**
	 * The string list passed in sets only the row count. Each row's title and icon come from
	 * attachmentSpinnerItems at the same position, so both must be built together, as
	 * populateAttachmentsSpinner does.
	 */
	public class AttachmentsAdapter extends ArrayAdapter<String> {
		public AttachmentsAdapter(Context context, int textViewResourceId, ArrayList<String> data) {
			super(context, textViewResourceId, data);}


		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			// Inflates a new view on every call instead of reusing convertView.
			View listItem = inflater.inflate(R.layout.attachments_spinner_item_layout, parent, false);

			TextView title = (TextView) listItem.findViewById(R.id.title);
			title.setText(attachmentSpinnerItems.get(position).getTitle());
			ImageView imageView = (ImageView) listItem.findViewById(R.id.attachmentsSpinnerImage);

			String type = attachmentSpinnerItems.get(position).getType();
			// Types are compared by reference. This matches because populateAttachmentsSpinner
			// sets them from identical string literals, which Java interns; an unmatched type
			// keeps the layout's default image.
			if (type == "pdf") {
				imageView.setImageResource(R.drawable.pdf_icon);
			} else if (type == "video") {
				imageView.setImageResource(R.drawable.video_icon);
			} else if (type == "spreadsheet") {
				imageView.setImageResource(R.drawable.spreadsheet_icon);
			} else if (type == "text") {
				imageView.setImageResource(R.drawable.text_icon);
			}

			return listItem;
		}


	}
}
