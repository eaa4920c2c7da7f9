/*
 * Feeds MenuActivity the intents that the launcher and the word-list app send, then checks what it
 * stores, which dialogs and toasts it shows, and which listener it starts. The static helpers are
 * shared with the other test classes. fromTrainchinese builds the extras, receive starts the menu
 * on them and settles it, and playlistsStarted reads the playlists from the listener intent the
 * menu then started. ListenerActivityTest.download chains them in that same order. The
 * credentials, passcodes and ids passed in decide which outcome each test sees, such as a refused
 * login or an id with no data.
 */
package com.quanetia.chineselistener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.classes.Word;
import com.quanetia.chineselistener.controllers.ListenerActivity;
import com.quanetia.chineselistener.controllers.MenuActivity;
import com.quanetia.chineselistener.database.DAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /**
     * Starts the menu the way the home screen does, with no extras, so it only lists what is
     * already stored.
     */
    static MenuActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        StandIn.settle();
        return menu;
    }

    /** The intent the trainchinese app sends, with the demo account. */
    static Bundle fromTrainchinese(String name, String... ids) {
        // The list name, the word ids, and the account the download is made with.
        Bundle extras = new Bundle();
        extras.putString(MenuActivity.INTENT_LISTNAME, name);
        extras.putStringArrayList(MenuActivity.INTENT_LISTCONTENTS, new ArrayList<>(Arrays.asList(ids)));
        extras.putString(MenuActivity.INTENT_USERNAME, "demo");
        extras.putString(MenuActivity.INTENT_PASSWORD, "demo123");
        return extras;
    }

    /**
     * Each call builds a new menu activity, so repeated calls within one test behave like separate
     * arrivals of a list.
     */
    static MenuActivity receive(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class).putExtras(extras);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        StandIn.settle();
        return menu;
    }

    /**
     * Fails unless the last activity the menu started is the listener; getParcelableArrayExtra
     * returns Parcelable[], which cannot be cast to Playlist[], so the elements are copied into a
     * new Playlist array.
     */
    static Playlist[] playlistsStarted(MenuActivity menu) {
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ListenerActivity.class.getName(), next.getComponent().getClassName());
        Parcelable[] playlists = next.getParcelableArrayExtra(ListenerActivity.INTENT_PLAYLISTARRAY);
        return Arrays.copyOf(playlists, playlists.length, Playlist[].class);
    }

    /**
     * Reads the message from the loginErrorMsg view, which the tests find in the login, offer and
     * warning dialogs alike.
     */
    static String dialogText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.loginErrorMsg)).getText().toString();
    }

    /**
     * populateItems makes the ListView create its row views, without which getChildAt has nothing
     * to return; each row is read as its name, a space and its size, e.g. "Lesson 1 3".
     */
    static List<String> rows(MenuActivity menu) {
        ListView list = menu.getListView();
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getListAdapter().getCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textLine)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.textSize)).getText());
        return rows;
    }

    /** J1: the launcher intent opens the menu, listing the stored playlists with their word counts. */
    @Test
    public void menuListsStoredPlaylistsWithWordCounts() {
        // Two bare words are stored straight through the DAO with no download, so only the
        // launcher's listing is under test.
        ArrayList<Word> words = new ArrayList<>();
        for (String id : Arrays.asList("1001", "1002"))
            words.add(new Word(id, "", "", "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, id));
        DAO.getInstance(RuntimeEnvironment.getApplication())
                .writePlayListAndWords(-1, "Greetings", new ArrayList<>(Arrays.asList("1001", "1002")), words, null);
        // A single row: the list's name and its 2 words.
        assertEquals(Collections.singletonList("Greetings 2"), rows(launch()));
    }

    /** J2: a list from the trainchinese app is downloaded, split, stored and played. */
    @Test
    public void listFromTrainchineseIsDownloadedStoredAndPlayed() {
        // "1002:x" is split at the colon, so the stored id is 1002 and the list still holds three
        // words.
        MenuActivity menu = receive(fromTrainchinese("Lesson 1", "1001", "1002:x", "1003"));
        Playlist played = playlistsStarted(menu)[0];
        assertEquals("Lesson 1", played.getName());
        File base = Tools.getBaseFolder(menu);
        for (String id : Arrays.asList("1001", "1002", "1003")) {
            // The Chinese and English audio of each word both exist as non-empty files.
            assertTrue(new File(Tools.getAudioFolder(base, "chinese"), id).length() > 0);
            assertTrue(new File(Tools.getAudioFolder(base, "english"), id).length() > 0);
        }
        assertEquals(Collections.singletonList("Lesson 1 3"), rows(launch()));
    }

    /** Words stored with their audio are not asked for again: a refused passcode goes unused. */
    @Test
    public void storedWordsAreNotDownloadedAgain() {
        receive(fromTrainchinese("Lesson 1", "1001", "1002"));
        // Same words, another order, a new name, and a passcode the server refuses; since a
        // refused passcode otherwise brings an error dialog, reaching the player shows that no
        // download was asked for.
        Bundle again = fromTrainchinese("Lesson 2", "1002", "1001");
        again.putString(MenuActivity.INTENT_SERVERPASSCODE, "refused");
        assertEquals("Lesson 2", playlistsStarted(receive(again))[0].getName());
    }

    /** The training list replaces the previous one; words no other playlist holds go with it. */
    @Test
    public void trainingListReplacesThePreviousOne() {
        receive(fromTrainchinese("Lesson 1", "1001"));
        // A null name with the training flag makes a training list, which the menu stores under
        // its own fixed name.
        Bundle training = fromTrainchinese(null, "1001", "1002");
        training.putBoolean(MenuActivity.INTENT_LISTTRAINING, true);
        receive(training);
        Bundle next = fromTrainchinese(null, "1003");
        next.putBoolean(MenuActivity.INTENT_LISTTRAINING, true);
        MenuActivity menu = receive(next);
        File chinese = Tools.getAudioFolder(Tools.getBaseFolder(menu), "chinese");
        // 1001 stays because Lesson 1 still holds it; 1002 belonged only to the replaced training
        // list, so its audio is gone.
        assertTrue(new File(chinese, "1001").exists());
        assertFalse(new File(chinese, "1002").exists());
        List<String> rows = rows(launch());
        assertTrue(rows.toString(), rows.contains("Lesson 1 1") && rows.contains("Cards from trainchinese app 1"));
    }

    @Test
    public void listsTheAppRefusesGiveTheirToast() {
        // A list with no ids is refused with a toast.
        receive(fromTrainchinese("Empty"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noWordsinList), ShadowToast.getTextOfLatestToast());
        // 201 ids, all the same one, exceed the list limit.
        String[] many = new String[201];
        Arrays.fill(many, "1001");
        receive(fromTrainchinese("Many", many));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tooManyWordsinList), ShadowToast.getTextOfLatestToast());
        // This exact name is reserved, so a list carrying it is refused.
        receive(fromTrainchinese("_|_|molatra#@#artalom|_|_", "1001"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reservedPlayListName), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkGivesTheTroubleConnectingDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network means no connection, so the menu shows the dialog and starts no
        // listener.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MenuActivity menu = receive(fromTrainchinese("Lesson 1", "1001"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.troubleConnecting), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void refusedAccountOrPasscodeGivesTheServersMessage() {
        Bundle wrongPassword = fromTrainchinese("Lesson 1", "1001");
        // The dialog shows the server's own message text, both for a wrong password and for a
        // refused passcode.
        wrongPassword.putString(MenuActivity.INTENT_PASSWORD, "wrong");
        receive(wrongPassword);
        assertEquals("Wrong username or password.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        Bundle wrongCode = fromTrainchinese("Lesson 1", "1001");
        wrongCode.putString(MenuActivity.INTENT_SERVERPASSCODE, "refused");
        receive(wrongCode);
        assertEquals("Invalid passcode.", dialogText(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** A download that lacks words keeps the rest and offers to download again. */
    @Test
    public void incompleteDownloadOffersToDownloadAgain() {
        // 9999 has no data to download, while 1001 does.
        MenuActivity menu = receive(fromTrainchinese("Lesson 1", "1001", "9999"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.incompleteData), shadowOf(dialog).getTitle().toString());
        // The single row with 1 word shows that the word which did arrive was kept.
        assertEquals(Collections.singletonList("Lesson 1 1"), rows(menu));
        // Downloading again still lacks 9999, so the same dialog appears once more.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.settle();
        assertEquals(menu.getString(R.string.incompleteData),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
