/*
 * Shows the playlists stored on the device, opens one or several of them in ListenerActivity,
 * links to the settings, about and list-browsing screens, and launches or offers to install the
 * companion app. When the activity is started with an intent carrying a word list, handleIntent
 * builds a ServerRequest and runs DownloadAudiosTask. That task clears old data for the reserved
 * list, finds words without local audio, fetches a passcode and the audio, splits it into per-word
 * MP3 files and writes the playlist to the database. Its result goes to handleDownloadResponse,
 * which rebuilds the list and either opens the playlist or shows a dialog. onCreate moves the
 * audio folder first when the external storage path has changed, and onResume recreates the
 * activity when the language setting differs from the one applied at creation.
 */
package com.quanetia.chineselistener.controllers;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetia.chineselistener.R;
import com.quanetia.chineselistener.classes.ConnectionHandler;
import com.quanetia.chineselistener.classes.Dialogs;
import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.TCServerResponse;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.classes.Word;
import com.quanetia.chineselistener.database.DAO;
import com.quanetia.chineselistener.database.PlaylistDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Menu where user can pick a playlist, or choose to
 * browse lists to download.
 */

public class MenuActivity extends ListActivity {
    private static final String TAG                 = "MenuActivity";
    
    /**
     * Value returned by Tools.setLanguage in onCreate; onResume compares it with the stored
     * "languageSetting" preference and restarts the activity when they differ.
     */
    private int languageId;

    /**
     * Extra keys read by handleIntent; they are public so that launching code can build a matching
     * intent.
     */
    public static final String INTENT_LISTNAME             = "list-name";
    public static final String INTENT_SERVERPASSCODE       = "serverPassCode";
    /**
     * Holds a string array list whose entries are cut at the first ':' in doInBackground, keeping
     * only the part before it as the word id.
     */
    public static final String INTENT_LISTCONTENTS         = "list-contents";
    public static final String INTENT_FROMLISTENER         = "from-listener";
    public static final String INTENT_USERNAME             = "account-username";
    public static final String INTENT_PASSWORD             = "account-password";
    /**
     * When true, the list name extra is ignored and the reserved WORDS_LIST_FROM_TC name is used
     * instead.
     */
    public static final String INTENT_LISTTRAINING         = "list-training";

    /* Values used in DownloadAudiosTask */
    public static class ServerRequest {
        /**
         * The fields are not final: doInBackground fills in passCode when it is null, so a retry
         * with the same object through userCanDownloadAgain reuses the code fetched by the first
         * run.
         */
        ArrayList<String> listContents;
        String listName;
        String passCode;
        String accountUsername;
        String accountPassword;

        /**
         * Keeps the given references as they are; later changes to the list by the caller are seen
         * by the task.
         */
        public ServerRequest(    ArrayList<String> listContents, 
                                 String listName, 
                                 String passCode, 
                                 String accountUsername, 
                                 String accountPassword) {
            this.listContents = listContents;
            this.listName = listName;
            this.passCode = passCode;
            this.accountUsername = accountUsername;
            this.accountPassword = accountPassword;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Language has to be applied before setContentView so that the inflated layout picks up
        // the matching strings.
        super.onCreate(savedInstanceState);
        languageId = Tools.setLanguage(this);
        setContentView(R.layout.activity_base);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutMenu);
        linearLayout.setPadding(0, 10, 0, 0);
        linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTop);
        // The top bar starts hidden, which is the portrait layout; the landscape check below
        // switches it on when needed.
        linearLayout.setVisibility(View.GONE);
        findViewById(R.id.banner).setVisibility(View.GONE);
        findViewById(R.id.selectAll).setVisibility(View.VISIBLE);
        findViewById(R.id.selectAllAccept).setVisibility(View.GONE);
        // onConfigurationChanged is not called by the system for the starting orientation, so it
        // is called here to set up the landscape button layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onConfigurationChanged(getResources().getConfiguration());
        }

        // The footer row is added without a data object, so onListItemClick gets a null item for
        // it and falls through to the view id check.
        TextView tv = (TextView)this.getLayoutInflater().inflate(  
                R.layout.text_item,
                getListView(),
                false);
        getListView().addFooterView(tv);
        // Makes the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Runs before handleIntent, so any folder move has already been started when a download
        // request is read.
        updateFileLocations();
        handleIntent();
    }
    
    /**
     * Only acts when the "SDCard" preference is true. It compares the stored "externalStorageDir"
     * with the current external files path and, if they differ, stores the new path, then copies
     * the old folder into the new one in the background and deletes the old folder.
     */
    private void updateFileLocations() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasSDCard = prefs.getBoolean("SDCard", false);
        if (!hasSDCard) return;
        
        File externalFilesDir = getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable; in that case
        // the check below stops the move.
        final String newVersionDir = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null;
        // With no folder stored, the audio already is in the external files folder, where
        // Tools.getBaseFolder reads it.
        final String oldVersionDir = prefs.getString(
                "externalStorageDir",
                newVersionDir);
        
        String loading = getString(R.string.loading);
        // Example: stored path "/a/files" and current path "/b/files" start a move; equal paths or
        // a null current path leave everything as it is.
        if (newVersionDir != null && !newVersionDir.equals(oldVersionDir)) {
            SharedPreferences.Editor editor = prefs.edit();
            // The new path is saved before the copy starts, so the catch block below has to write
            // the old path back if the copy fails.
            editor.putString("externalStorageDir", newVersionDir);
            editor.commit();
            Dialogs.progressWithBackgroundTask(
                    this,
                    loading,
                    new Dialogs.OnTaskListener<Boolean>() {
                
                @Override
                public Boolean taskInBackground(
                        Context context, 
                        final ProgressDialog pd, 
                        AsyncTask<Void, Void, Boolean> task) {
                    
                    try {
                        Tools.copyFolder(
                                new File(oldVersionDir),
                                new File(newVersionDir));
                        // The old folder is deleted only after copyFolder returned without
                        // throwing, so a failed copy never loses the only copy of the audio.
                        File oldDir = new File(oldVersionDir);
                        Tools.deleteDirectory(oldDir);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // The audio stays in the old folder, so the app keeps reading it there.
                        prefs.edit().putString("externalStorageDir", oldVersionDir).commit();
                    }
                    // The returned value is not read, because finishOnMain does nothing.
                    return true;
                }
                
                @Override
                public void finishOnMain(Context context, Boolean input) {
                }
            }, false).show();
        }
    }

    /**
     * Keeps exactly one pair of browse and word-list buttons visible: landscape shows the top bar
     * and hides the centre buttons, portrait does the reverse.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks if orientation is landscape
        LinearLayout linearLayout;
        Button btnLeft;
        Button btnRight;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTop);
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout = (LinearLayout)findViewById(R.id.linearLayoutCenter);
            btnLeft = (Button)linearLayout.findViewById(R.id.btnBrowse);
            btnRight = (Button)linearLayout.findViewById(R.id.btnMyWordlist);
            btnLeft.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
        } else{
            linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTop);
            linearLayout.setVisibility(View.GONE);
            linearLayout = (LinearLayout)findViewById(R.id.linearLayoutCenter);
            btnLeft = (Button)linearLayout.findViewById(R.id.btnBrowse);
            btnRight = (Button)linearLayout.findViewById(R.id.btnMyWordlist);
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns on dithering for the window background and sets a 32-bit pixel format, which reduces
     * banding in gradient backgrounds.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.getDecorView().getBackground().setDither(true);
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * When the language preference changed while another screen was open, the activity finishes
     * and starts again with its own intent so that every string is loaded again; return stops the
     * rest of the work on this instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        int currentId = preferences.getInt("languageSetting", R.id.radioEnglish);
        if (languageId != currentId) {
            finish();
            startActivity(getIntent());
            return;
        }
        // buttonHandler makes a button unclickable when it is tapped; returning to this screen
        // makes both copies of each button clickable again, because either the top or the centre
        // pair may be the visible one.
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutTop);
        Button btnLeft = (Button)linearLayout.findViewById(R.id.btnBrowse);
        Button btnRight = (Button)linearLayout.findViewById(R.id.btnMyWordlist);
        btnLeft.setClickable(true);
        btnRight.setClickable(true);

        linearLayout = (LinearLayout)findViewById(R.id.linearLayoutCenter);
        btnLeft = (Button)linearLayout.findViewById(R.id.btnBrowse);
        btnRight = (Button)linearLayout.findViewById(R.id.btnMyWordlist);
        btnLeft.setClickable(true);
        btnRight.setClickable(true);
        findViewById(R.id.settings).setClickable(true);
        findViewById(R.id.guide).setClickable(true);
        findViewById(R.id.buttonTrainchinese).setClickable(true);
        // Rebuilds the list so that playlists added or removed on other screens appear here.
        refreshPlaylistAdapter();
    }

    /**
     * Click handler used by the buttons. The tapped button is disabled first so that a second tap
     * cannot open the same screen twice; onResume enables it again. The companion-app and
     * unknown-button branches enable it at once because they may not leave this activity.
     */
    public void buttonHandler(View v) {
        final Button btn = (Button)v;
        btn.setClickable(false);
        int id = v.getId();
        if (id == R.id.settings){
            showActivity(PreferencesActivity.class, 0);
        }
        else if (id == R.id.guide){
            showActivity(AboutActivity.class, 0);
        }
        else if (id == R.id.buttonTrainchinese) {
            final String packageName = Tools.getTCpackageName(this);
            // If the companion package is installed it is started directly; otherwise a yes/no
            // dialog offers to open the store page for it.
            if (Tools.packageExists(this, packageName)) {
                Intent i = getPackageManager().getLaunchIntentForPackage( packageName );
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            else {
                Dialogs.yesNoDialog(
                        this,
                        getString(R.string.tcNotFound),
                        getString(R.string.cantLoadTC),
                        new Dialogs.OnOkayListener(){
                    @Override
                    public void onOkay(Object input) {
                        try {
                            // The store intent is tried first; if no activity can handle it, the
                            // catch block opens a web link with ACTION_VIEW instead. NEW_TASK is
                            // set because the activity is started from the base context and not
                            // from an activity.
                            Intent i = Tools.getMarketIntent(ChineseListenerApp.getVariant(), packageName);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            getBaseContext().startActivity(i);
                        } catch (ActivityNotFoundException anfe) {
                            String url = Tools.getMarketLink(ChineseListenerApp.getVariant(), packageName);
                            Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            getBaseContext().startActivity(i);
                        }
                    }
                    @Override
                    public void onCancel(Object input) {}
                }).show();
            }
            btn.setClickable(true);
        }
        else if (id == R.id.btnBrowse) {
            // Both list buttons open BrowseOfficialListsActivity and differ only in the
            // structureId extra, 0 here and 1 for the word-list button.
            showActivity(BrowseOfficialListsActivity.class, 0);
        }
        else if (id == R.id.btnMyWordlist) {
            showActivity(BrowseOfficialListsActivity.class, 1);
        }
        else{
            Toast toast = Toast.makeText(
                    MenuActivity.this, 
                    getString(R.string.unknownBtn), 
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            btn.setClickable(true);
        }
    }

    /**
     * Handles three views by id. textMore shows an explanation the first time and then acts like
     * selectAll; selectAll switches the list into multiple choice; selectAllAccept collects the
     * checked playlists, leaves multiple choice and opens the listener.
     */
    public void selectMultipleLists(View view) {
        int id = view.getId();
        if (id == R.id.textMore) {
            SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(this);
            boolean hasBeenDisplayed = preferences.getBoolean("multipleListsNotification", false);
            if (hasBeenDisplayed) {
                selectMultipleLists(findViewById(R.id.selectAll));
            }
            else {
                // The flag is saved before the dialog appears, so the explanation is shown only
                // once even when the user cancels it; in that case multiple choice is not turned
                // on.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("multipleListsNotification", true)
                        .commit();
                Dialogs.confirmationDialog(
                        this,
                        getString(R.string.multipleLists),
                        getString(R.string.multipleListsTxt),
                        new Dialogs.OnOkayListener() {
                    @Override
                    public void onOkay(Object input) {
                        selectMultipleLists(findViewById(R.id.selectAll));
                    }

                    @Override
                    public void onCancel(Object input) {}
                }).show();
            }
        }
        else if (id == R.id.selectAll) {
            findViewById(R.id.selectAll).setVisibility(View.GONE);
            findViewById(R.id.textMore).setVisibility(View.GONE);
            findViewById(R.id.selectAllAccept).setVisibility(View.VISIBLE);
            // In multiple-choice mode a tap toggles the check mark and onListItemClick does not
            // open the listener.
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        else if (id == R.id.selectAllAccept) {
            findViewById(R.id.selectAll).setVisibility(View.VISIBLE);
            findViewById(R.id.textMore).setVisibility(View.VISIBLE);
            findViewById(R.id.selectAllAccept).setVisibility(View.GONE);
            // The array maps list positions to check states and can keep entries that are now
            // false, so only entries with a true value are taken. Example: {0:true, 2:false,
            // 3:true} selects the playlists at positions 0 and 3.
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            ArrayList<Playlist> selectedItems = new ArrayList<Playlist>();
            Playlist pl;
            int key;
            for (int i = 0; i < checked.size(); i++) {
                key = checked.keyAt(i);
                if (checked.valueAt(i)) {
                    pl = (Playlist) ((EfficientAdapter)getListAdapter()).getItem(key);
                    selectedItems.add(pl);
                }
            }
            int size = selectedItems.size();
            Playlist[] selectedPlaylists = new Playlist[size];
            for (int i = 0; i < size; i++) {
                selectedPlaylists[i] = selectedItems.get(i);
            }
            // The checks are cleared and the mode set back to none so that the next tap opens a
            // single playlist; an empty selection only leaves the mode and opens nothing.
            getListView().clearChoices();
            ((EfficientAdapter)getListAdapter()).notifyDataSetChanged();
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            if (size != 0) startListenerActivity(selectedPlaylists);
        }
        else{
            Toast toast = Toast.makeText(
                    MenuActivity.this, 
                    getString(R.string.unknownBtn), 
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The footer row yields null here; rows with a playlist open it, unless the list is in
        // multiple-choice mode.
        Playlist item = (Playlist)l.getItemAtPosition(position);
        if (item != null) {
            if (getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                startListenerActivity(new Playlist[]{ item });
            }
        }
        else if (v != null){
            if (v.getId() == R.id.textMore) {
                selectMultipleLists(v);
            }
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Puts the select buttons back into their single-selection state, hides the textMore row when
     * at most one playlist exists because multiple selection needs at least two, and then builds a
     * new adapter from the playlists currently in the database.
     */
    public void refreshPlaylistAdapter() {
        findViewById(R.id.selectAll).setVisibility(View.VISIBLE);
        findViewById(R.id.selectAllAccept).setVisibility(View.GONE);
        if (DAO.getInstance(this).countPlaylists() <= 1 ||
                findViewById(R.id.selectAll).getVisibility() != View.VISIBLE) {
            findViewById(R.id.textMore).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.textMore).setVisibility(View.VISIBLE);
        }
        EfficientAdapter ea = new EfficientAdapter(this);
        ea.setPlaylists(DAO.getInstance(this).getAllCustomPlaylists());
        setListAdapter(ea);
        ea.notifyDataSetChanged();
    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Reads the word list, name, passcode and account extras from the launching intent, checks
     * them and starts a download or shows a toast explaining why not.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            // Skip intents relaunched from recent tasks
            if (getIntent().getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) return;
            Intent intentObject = getIntent();
            Bundle extras = intentObject.getExtras();
            // The extras are read into a local bundle and then removed from the intent, so a
            // restart from onResume with getIntent() does not start the same download a second
            // time.
            intentObject.replaceExtras(new Bundle()); // Clear the intent extras
            if (extras != null && extras.getStringArrayList(INTENT_LISTCONTENTS) != null) {
                String receivedListName;
                if (extras.getBoolean(INTENT_LISTTRAINING)) {
                    receivedListName = PlaylistDataSource.WORDS_LIST_FROM_TC;
                }
                else {
                    receivedListName = extras.getString(INTENT_LISTNAME);
                }
                ArrayList<String> receivedListContents = extras.getStringArrayList(INTENT_LISTCONTENTS);
                String receivedServerPassCode = extras.getString(INTENT_SERVERPASSCODE);
                boolean fromListener = extras.getBoolean(INTENT_FROMLISTENER);
                String receivedUsername = extras.getString(INTENT_USERNAME);
                String receivedPassword = extras.getString(INTENT_PASSWORD);
                // Account credentials are stored only when both were sent, and each one only when
                // the preference still holds the "-1" default, so values that were already saved
                // are never overwritten.
                if (receivedUsername != null && receivedPassword != null) {
                    SharedPreferences prefs = PreferenceManager.
                            getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    if (prefs.getString("username", "-1").compareTo("-1") == 0){
                        editor.putString("username", receivedUsername);
                        editor.commit();
                    }
                    if (prefs.getString("password", "-1").compareTo("-1") == 0){
                        editor.putString("password", receivedPassword);
                        editor.commit();
                    }
                }

                if (receivedListContents != null && 
                        receivedListName != null && 
                        (receivedListContents.size() != 0)) {
                    // Lists with more than 200 entries are rejected; a list of exactly 200 words
                    // is accepted.
                    if (receivedListContents.size() > 200) {
                        makeToast(getString(R.string.tooManyWordsinList), Toast.LENGTH_LONG);
                    }
                    else if (PlaylistDataSource.WORDS_LIST_FROM_TC.equals(receivedListName)
                            && !extras.getBoolean(INTENT_LISTTRAINING)) {
                        makeToast(getString(R.string.reservedPlayListName), Toast.LENGTH_LONG);
                    }
                    else {
                        // Start request for audios.
                        final ServerRequest request = new ServerRequest(
                                receivedListContents,
                                receivedListName,
                                receivedServerPassCode, 
                                receivedUsername, 
                                receivedPassword);
                        // Without a network the task is skipped and an ERROR_UNKNOWN_HOST response
                        // is handled directly, which ends in the "trouble connecting" dialog.
                        if (ConnectionHandler.isNetworkAvailable(this)) {
                            new DownloadAudiosTask(this, fromListener, request).execute();
                        } 
                        else {
                            handleDownloadResponse(request,
                                    new TCServerResponse(TCServerResponse.ERROR_UNKNOWN_HOST, getString(R.string.errorUknownHost)));
                        }
                    }
                }
                else {
                    // Reached when the name is null or the list is empty.
                    makeToast(getString(R.string.noWordsinList), Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Non-static so that it can use the activity's strings and call handleDownloadResponse on
     * completion. It also serves as the progress listener passed to ConnectionHandler, which
     * reports percentages through downloadProgress.
     */
    public class DownloadAudiosTask extends AsyncTask<String, Integer, TCServerResponse>
            implements ConnectionHandler.DownloadAudioListener {
        
        private ProgressDialog       dialog;
        private DAO                  dataAccessObject;
        private File                 baseFolder;
        private File                 cacheFolder;
        private String               languageCode;
        private boolean              getPasscodeIfNotProvided;
        private ServerRequest        request;

        /**
         * Reads the language code and the folders once, on the thread that creates the task;
         * downloaded audio goes first to the "downloads" folder under the base folder. The
         * passcode flag comes from the INTENT_FROMLISTENER extra, or is false on a retry.
         */
        protected DownloadAudiosTask (
                Context context, 
                boolean getPasscodeIfNotProvided, 
                ServerRequest request) {
            this.dialog = new ProgressDialog(context);
            this.dataAccessObject = DAO.getInstance(context);
            this.request = request;
            this.languageCode = Tools.getLanguageCode(context);
            this.baseFolder = Tools.getBaseFolder(context);
            this.cacheFolder = Tools.getAudioFolder(baseFolder, "downloads");
            this.getPasscodeIfNotProvided = getPasscodeIfNotProvided;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Back cancels the task with interruption through the cancel listener, while touches
            // outside the dialog are ignored.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DownloadAudiosTask.this.cancel(true);
                }
            });
            dialog.setMessage(getString(R.string.loading));
            dialog.show();
        }

        /**
         * Steps run in this order: purge the reserved list, find missing words, get a passcode if
         * needed, download audio, split it into files, save to the database. isCancelled is
         * checked between the steps so that a cancelled run stops before its next step.
         */
        @Override
        protected TCServerResponse doInBackground(String... params) {
            TCServerResponse response = new TCServerResponse();
            ArrayList<String> wordIds = new ArrayList<String>();
            for (String w : request.listContents) {
                // Example: "1234:ni hao" gives "1234"; an entry without ':' is kept whole.
                wordIds.add(w.split(":")[0]);
            }
            
            long playlistId;
            
            try {
            
                playlistId = dataAccessObject.getPlaylistId(request.listName);
                
                // ----- ----- ----- ----- ----- ----- -----
                // Get rid of the previous list's audio & db data
                // ----- ----- ----- ----- ----- ----- -----
                if (request.listName.compareTo(PlaylistDataSource.WORDS_LIST_FROM_TC)==0) {
                    // -1 shows the deleting message; 200 is outside 0..100, so onProgressUpdate
                    // sets the message back to plain "loading".
                    publishProgress(-1);
                    deletePreviousWordListFromTC(playlistId, wordIds);
                    publishProgress(200);
                }
    
                // ----- ----- ----- ----- ----- ----- -----
                // Determine which of the wordlist we need to download
                // ----- ----- ----- ----- ----- ----- -----
                ArrayList<String> idsOfMissingWords = null;
                if (!isCancelled()) {
                    // Stays null if the task was cancelled, which skips the download step below.
                    idsOfMissingWords = getIdsOfMissingWords(wordIds);
                }
                
                // ----- ----- ----- ----- ----- ----- -----
                // Download missing words from the server
                // ----- ----- ----- ----- ----- ----- -----
                if (!isCancelled() && idsOfMissingWords != null && !idsOfMissingWords.isEmpty()) {
    
                    // A passcode is fetched only when the request has none: the full-access code
                    // when the request came from the listener, otherwise one for the account
                    // credentials. Its error status is copied into response so that a failed login
                    // skips the audio download.
                    if (request.passCode == null){
                        TCServerResponse passCodeResponse;
                        if (getPasscodeIfNotProvided) {
                                          // Get passcode for full access to lists
                            passCodeResponse = ConnectionHandler.getPassCodeFullAccess(this);
                        }
                        else {
                                          // Get passcode for the given account
                            passCodeResponse = ConnectionHandler.getPassCode(request.accountUsername, request.accountPassword, this);
                        }
                        request.passCode = passCodeResponse.code;
                        response.errorStatus = passCodeResponse.errorStatus;
                        response.message = passCodeResponse.message;
                    }
    
                    if (response.errorStatus == TCServerResponse.ERROR_NONE) {
                                          // Get audio for missing words
                        response = ConnectionHandler.getAudio(
                                idsOfMissingWords, 
                                request.passCode, 
                                languageCode, 
                                cacheFolder, 
                                30, 
                                this);
                    }
                }
                // Sent even when nothing was downloaded, so the dialog always shows the saving
                // message before the database write.
                publishProgress(-2);
    
                // ----- ----- ----- ----- ----- ----- -----
                // Separate MP3 cache into individual words, save to base folder
                // ----- ----- ----- ----- ----- ----- -----
                if (!isCancelled() && response.mp3CacheFile != null) {
                    response.words = Tools.splitCacheToMP3(
                            response.mp3CacheFile,
                            baseFolder, 
                            Tools.getLanguageFromCode(languageCode));
                    // Missing words mark the result incomplete, but the block below still saves
                    // what was received.
                    if (!isCancelled() && hasMissingWords(idsOfMissingWords, response.words)) {
                        response.errorStatus = TCServerResponse.ERROR_INCOMPLETE_DATA;
                        response.message = getString(R.string.errorIncompleteData);
                    }
                    response.mp3CacheFile.delete();
                }
    
                // ----- ----- ----- ----- ----- ----- -----
                // Saved received wordlist metadata to DB, and
                //  ... return playlist id
                // ----- ----- ----- ----- ----- ----- -----
                if (!isCancelled() && 
                        (response.errorStatus == TCServerResponse.ERROR_NONE ||
                         response.errorStatus == TCServerResponse.ERROR_INCOMPLETE_DATA)) {
                    // Incomplete results are saved as well, so the user keeps the words that did
                    // arrive and can retry for the rest.
                    response.playlistId = dataAccessObject.writePlayListAndWords(
                            playlistId,
                            request.listName,
                            wordIds,
                            response.words,
                            baseFolder);
                    // The reserved internal name is swapped for its display name before the result
                    // is shown.
                    response.playlistName = PlaylistDataSource.WORDS_LIST_FROM_TC.compareTo(request.listName) == 0
                            ? PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC
                            : request.listName;
                }
                else if (response.errorStatus != TCServerResponse.ERROR_SERVER_REPLY) {
                    response.message = getString(R.string.errorUknownHost);
                }
            }
            catch (IllegalStateException ise) {
                Log.e(TAG, "CRASHED!!!!!!!!!!!");
                response.errorStatus = TCServerResponse.ERROR_PLEASE_RETRY;
                response.message = getString(R.string.taskCancelled);
                return response;
            }
            // A cancellation at any point turns the result into a retry status. A cancelled task
            // reaches onCancelled rather than onPostExecute, so that path reports with a null
            // result.
            if (isCancelled()) {
                response.errorStatus = TCServerResponse.ERROR_PLEASE_RETRY;
                response.message = getString(R.string.taskCancelled);
            }
            return response;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            String progress = getString(R.string.loading);
            if (values != null && values.length > 0) {
                if (values[0] == -1) {
                    progress = getString(R.string.deletingData); 
                }
                else if (values[0] == -2) {
                    progress = getString(R.string.savingToDB);
                }
                else if (values[0] >= 0 && values[0] <= 100) {
                    progress = values[0] + "% " + getString(R.string.downloaded);
                }
            }
            dialog.setMessage(progress);
        }

        @Override
        protected void onPostExecute(TCServerResponse result) {
            // The dialog is dismissed before the response is handled, because handling it may open
            // another dialog or start the listener.
            if (dialog.isShowing()) dialog.dismiss();
            handleDownloadResponse(request, result);
        }

        @Override
        protected void onCancelled() {
            if (dialog.isShowing()) dialog.dismiss();
            // A null result makes handleDownloadResponse show the "task cancelled" dialog.
            handleDownloadResponse(request, null);
        }

        /**
         * The database removes the playlist data and returns word ids; the audio files for those
         * ids are deleted in every language of Tools.languages. Nothing is deleted from storage
         * when the result is null or the task has been cancelled.
         */
        private void deletePreviousWordListFromTC(long id, ArrayList<String> wordIds){
            ArrayList<String> serverWordIds = dataAccessObject.deletePlayListData(id, wordIds);
            
            // ----- ----- ----- ----- ----- ----- -----
            // Delete the previous mp3's of the list
            // ----- ----- ----- ----- ----- ----- -----
            if (serverWordIds != null && !isCancelled())
                  Tools.deleteAudio(serverWordIds, baseFolder, Tools.languages, this);
        }

        /**
         * Returns true when either list is null, when any wanted id is absent from the downloaded
         * words, or when the task is cancelled during the check. Example: wanted ["1","2"] and
         * downloaded words with id "1" gives true.
         */
        private boolean hasMissingWords(ArrayList<String> idOfdesiredWords, ArrayList<Word> downloadedWords){
            boolean missingWords = (idOfdesiredWords == null || downloadedWords == null);

            if (!missingWords){

                ArrayList<String> downloadedWordsDbId = new ArrayList<String>();
                if (downloadedWords != null){
                    for (Word w: downloadedWords){
                        downloadedWordsDbId.add(w.getWordId());
                    }
                }
                for (String id: idOfdesiredWords) {
                    if (!downloadedWordsDbId.contains(id) ||
                            isCancelled()){
                        missingWords = true;
                        break;
                    }
                }
            }
            return missingWords;
        }

        /**
         * Looks up the wanted ids in the database, keeps only the words whose audio file exists,
         * and returns the wanted ids not in that set. Example: wanted [1,2,3], 1 and 2 in the
         * database but only 1 with audio, gives [2,3]. Returns null when cancelled, never a
         * partial list.
         */
        private ArrayList<String> getIdsOfMissingWords(ArrayList<String> idOfdesiredWords){

            ArrayList<String> idOfMissingWords = new ArrayList<String>();

            // Check to see what wordlist already exists on the phone
            ArrayList<Word> allWords = dataAccessObject.getExistingWords(idOfdesiredWords);

            // Keep only the words whose audio files exist
            allWords = Tools.getWordsWithAudio(
                    allWords, 
                    baseFolder, 
                    Tools.getLanguageFromCode(languageCode),
                    this);

            ArrayList<String> wordIdsOnSDCard = new ArrayList<String>();
            if (allWords != null){
                for (Word w: allWords){
                    wordIdsOnSDCard.add(w.getWordId());
                }
            }
            for (String id: idOfdesiredWords) {
                if (!wordIdsOnSDCard.contains(id)){
                    idOfMissingWords.add(id);
                }
                if (isCancelled()) break;
            }

            if (isCancelled()){
                idOfMissingWords = null;
            }
            return idOfMissingWords;
        }

        /**
         * Forwards the download percentage through publishProgress, so the dialog text is changed
         * in onProgressUpdate on the UI thread.
         */
        @Override
        public void downloadProgress(int progress) {
            publishProgress(progress);
        }
    }

    /**
     * The list is rebuilt first so that a playlist saved by the task appears even when an error
     * dialog follows. Success opens the saved playlist, an incomplete download offers a retry, and
     * every other status shows a dialog that only has to be confirmed.
     */
    private void handleDownloadResponse(ServerRequest request, TCServerResponse result) {
        refreshPlaylistAdapter();
        if (result == null) {
            userMustClickOkay(getString(R.string.loginFailed), getString(R.string.taskCancelled));
        }
        else if (result.errorStatus == TCServerResponse.ERROR_NONE) {
            startListenerActivity(new Playlist[]{ 
                    DAO.getInstance(this).getPlaylist(result.playlistId) });
        } 
        else if (result.errorStatus == TCServerResponse.ERROR_INCOMPLETE_DATA) {
            // Retrying reuses the same request, so a passcode fetched on the first run is not
            // fetched again.
            userCanDownloadAgain(getString(R.string.incompleteData), result.message, request);
        } 
        else if (result.errorStatus == TCServerResponse.ERROR_PLEASE_RETRY) {
            userMustClickOkay(getString(R.string.loginFailed), result.message);
        }
        else if (result.errorStatus == TCServerResponse.ERROR_SERVER_REPLY) {
            userMustClickOkay(getString(R.string.loginFailed), result.message);
        }
        else {
            userMustClickOkay(getString(R.string.troubleConnecting), result.message);
        }
    }

    /**
     * Passes the playlists as one array extra; CLEAR_TOP reuses an existing listener instance in
     * the task, removing the activities above it.
     */
    private void startListenerActivity(Playlist[] pls) {
        Intent intent = new Intent();
        intent.setClass(this, ListenerActivity.class);
        intent.putExtra("playlistArray", pls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Only BrowseOfficialListsActivity receives the structureId extra; other screens get a plain
     * intent with CLEAR_TOP.
     */
    private void showActivity(Class<?> cls, int structureId){
        Intent showActivity = new Intent(this, cls);
        if (cls == BrowseOfficialListsActivity.class){
            showActivity.putExtra("structureId", 
                    structureId);
        }
        showActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(showActivity);
    }

    private void userMustClickOkay(String title, String message) {
        Dialogs.confirmationDialog(this, title, message).show();
    }

    private void userCanDownloadAgain(String title, String message, final ServerRequest request) {
        Dialogs.yesNoDialog(this, title, message, new Dialogs.OnOkayListener(){
            @Override
            public void onOkay(Object input) {
                // The passcode flag is false here, so when the first run left the passcode null
                // the retry asks for one with the account credentials.
                new DownloadAudiosTask(
                        MenuActivity.this, 
                        false,
                        request).execute();
            }
            @Override
            public void onCancel(Object input) {}
        }).show();
    }

    private void makeToast(String text, int duration) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Backs the playlist list with view recycling through ViewHolder. setPlaylists must be called
     * before the adapter is used, since getCount and getView read the list directly.
     */
    public static class EfficientAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;
        private List<Playlist> phonePlaylists;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // The position indexes straight into the list; the footer row is served by the
            // ListView wrapper, not by this adapter.
            Playlist playList = phonePlaylists.get(position);

            ViewHolder holder;

            // New rows are inflated once and their TextViews stored in a tag; recycled rows reuse
            // the stored views instead of searching for them again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adaptor_menu, parent, false);
                holder = new ViewHolder();
                holder.textLine = (TextView) convertView.findViewById(R.id.textLine);
                holder.textSize = (TextView) convertView.findViewById(R.id.textSize);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (playList != null){
                holder.textLine.setText(playList.getName());
                if (parent != null && parent.getContext() != null) {
                    // The word count is fetched from the database every time a row is bound.
                    holder.textSize.setText(DAO.getInstance(parent.getContext()).getSizeOfPlaylist(playList.getId()) + "");
                }
                else{
                    holder.textSize.setText("");
                }
            }

            // Example: positions 0, 2, 4 get list_item_selector1 and positions 1, 3 get
            // list_item_selector2, giving alternating row colours.
            int pos = position % 2; 
            // Apply the color theme (alternate color of list item) based on it's position
            if (pos == 0) convertView.setBackgroundResource (R.drawable.list_item_selector1);
            else convertView.setBackgroundResource (R.drawable.list_item_selector2);

            return convertView;
        }

        static class ViewHolder {
            TextView textLine;
            TextView textSize;
        }

        public int getCount() {
            return phonePlaylists.size();
        }

        public Object getItem(int position) {
            return phonePlaylists.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, so the code identifies rows by position only.
            return 0;
        }

        private void setPlaylists(List<Playlist> phonePlaylists) {
            this.phonePlaylists = phonePlaylists;
        }

        @Override
        public Filter getFilter() {
            return null;
        }
    }
}
