/*
 * Robolectric tests that drive the list browser as a user would. Each test opens the browser from
 * the main menu's buttons, reads the visible rows as text, clicks rows and dialogs, and checks
 * what the browser shows or hands back to the menu. The helpers work on the most recently opened
 * browser, kept in browse, so open must come first in every test. StandIn.reset runs before each
 * test, and StandIn.settle is called after each action and before the assertions that follow it.
 * The tests set whether an account pays through StandIn.SERVER, and they take the network away by
 * clearing the active network info.
 */
package com.quanetia.chineselistener;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.quanetia.chineselistener.classes.Dialogs;
import com.quanetia.chineselistener.controllers.BrowseOfficialListsActivity;
import com.quanetia.chineselistener.controllers.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseOfficialListsActivityTest {
    /**
     * The browser that open created last; rows, click and the message helpers all read from it.
     */
    private BrowseOfficialListsActivity browse;

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /** Opens browsing from the menu's button, as the user does. */
    private BrowseOfficialListsActivity open(int button) {
        // Each call builds a fresh menu and a fresh browser, so a test can open the browser again
        // to check state kept in preferences.
        MenuActivity menu = MenuActivityTest.launch();
        menu.findViewById(R.id.linearLayoutCenter).findViewById(button).performClick();
        // The browser is started from the intent that the menu's click produced, so any extras the
        // menu adds are part of the test.
        browse = Robolectric.buildActivity(BrowseOfficialListsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        StandIn.settle();
        return browse;
    }

    private static void account(String user, String password) {
        // The account is written to the same preferences the app reads, before the screen that
        // uses it opens.
        ListenerActivityTest.prefs().edit().putString("username", user).putString("password", password).commit();
    }

    private List<String> rows() {
        ListView list = browse.findViewById(R.id.mainListView);
        // Makes the ListView create its row views so that getChildAt can reach them.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.textPrimaryLatin);
            TextView badge = list.getChildAt(i).findViewById(R.id.textBadge);
            // A row reads as its name and badge, trimmed: "Greetings" with badge 3 becomes
            // "Greetings 3", and a row with an empty badge is its name alone.
            rows.add((name.getText() + " " + badge.getText()).trim());
        }
        return rows;
    }

    private void click(String row) {
        ListView list = browse.findViewById(R.id.mainListView);
        // A row that is not on screen gives index -1, getChildAt returns null, and the test fails
        // with a NullPointerException.
        list.getChildAt(rows().indexOf(row)).performClick();
        StandIn.settle();
    }

    /** What the browser hands to the menu; the menu downloads it and opens the listener. */
    private String handedOnAndPlayed() {
        Intent toMenu = shadowOf(browse).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());
        // The name of the first playlist the menu started after receiving the browser's extras.
        return MenuActivityTest.playlistsStarted(MenuActivityTest.receive(toMenu.getExtras()))[0].getName();
    }

    private String latestMessage() {
        return MenuActivityTest.dialogText(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** J7: the bundled tree: folders open, back goes to the parent, a free list is fetched and played. */
    @Test
    public void browsesTheTreeAndPlaysAFreeList() {
        open(R.id.btnBrowse);
        assertEquals(Arrays.asList("Beginner", "Premium"), rows());
        click("Beginner");
        // Inside a folder a heading row comes first, then the lists with their badges.
        assertEquals(Arrays.asList("Official lists", "Greetings 3", "Numbers 3"), rows());
        browse.onBackPressed();
        assertEquals(Arrays.asList("Beginner", "Premium"), rows());
        click("Beginner");
        // The list handed on carries its name without the badge count.
        click("Numbers 3");
        assertEquals("Numbers", handedOnAndPlayed());
    }

    @Test
    public void upGoesToTheMenuAndBackLeavesFromTheRoot() {
        open(R.id.btnBrowse);
        assertTrue((browse.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MenuActivity.class.getName(), NavUtils.getParentActivityName(browse));
        // The browser handles the home item itself and returns true.
        assertTrue(browse.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // Back at the root level finishes the browser instead of going up a folder.
        open(R.id.btnBrowse).onBackPressed();
        assertTrue(browse.isFinishing());
    }

    /** The data-usage notice shows until "don't remind me". */
    @Test
    public void dataNoticeShowsUntilDontRemindMe() {
        open(R.id.btnBrowse);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(browse.getString(R.string.dataNotificationTxt), ((TextView) notice.findViewById(R.id.dialogText)).getText().toString());
        // Cancel dismisses the notice this time only, so the next opening shows it again.
        notice.findViewById(R.id.smallCancel).performClick();
        open(R.id.btnBrowse);
        notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        // OK is the "don't remind me" choice; after it, no notice is showing on the next opening.
        notice.findViewById(R.id.smallOK).performClick();
        open(R.id.btnBrowse);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** J8: on the lite app an unpaid account gets the account dialog again; a paying one gets the list. */
    @Test
    public void premiumListNeedsAPayingAccount() {
        account("demo", "demo123");
        open(R.id.btnBrowse);
        click("Premium");
        click("Family 3");
        // The unpaid account gets the retry message, and nothing is started.
        assertEquals(browse.getString(R.string.errorPleaseRetry), latestMessage());
        assertNull(shadowOf(browse).getNextStartedActivity());
        // Once the server marks the same account as paying, the same click hands the list on
        // without the account being entered again.
        StandIn.SERVER.setPaying("demo", true);
        click("Family 3");
        assertEquals("Family", handedOnAndPlayed());
    }

    /** J8: the banner's upgrade dialog: the store button opens the full app's page. */
    @Test
    public void bannerOpensTheUpgradeDialogAndTheStore() {
        open(R.id.btnBrowse);
        browse.findViewById(R.id.banner).performClick();
        StandIn.settle();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        // getCreatedFromResId ties the logo shown to the google_play drawable resource.
        assertEquals(R.drawable.google_play, shadowOf(((ImageView) upgrade.findViewById(R.id.image_upgrade_store)).getDrawable()).getCreatedFromResId());
        upgrade.findViewById(R.id.button_upgrade_store).performClick();
        // The intent's data is the app's store page URI.
        assertEquals("market://details?id=com.quanetia.chineselistener", shadowOf(browse).getNextStartedActivity().getDataString());
    }

    /** J8: the account form: each answer gives its message; a paying account is stored. */
    @Test
    public void upgradeAccountFormChecksTheAccount() {
        open(R.id.btnBrowse);
        // Each try is a user, a password and the name of the expected message's string resource:
        // an empty form, an unknown user and an unpaid account.
        String[][] tries = { { "", "" , "app_gallery_verify_failed_empty" }, { "nobody", "x", "app_gallery_verify_failed_user" },
                { "demo", "demo123", "app_gallery_verify_succeeded_free" } };
        for (String[] attempt : tries) {
            AlertDialog form = accountForm();
            ((EditText) form.findViewById(R.id.editUsername)).setText(attempt[0]);
            ((EditText) form.findViewById(R.id.editPassword)).setText(attempt[1]);
            form.findViewById(R.id.btnSubmit).performClick();
            StandIn.settle();
            // The message is looked up by resource name, which is why the table holds names rather
            // than ids.
            int expected = browse.getResources().getIdentifier(attempt[2], "string", browse.getPackageName());
            assertEquals(browse.getString(expected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        StandIn.SERVER.setPaying("demo", true);
        AlertDialog form = accountForm();
        ((EditText) form.findViewById(R.id.editUsername)).setText("demo");
        ((EditText) form.findViewById(R.id.editPassword)).setText("demo123");
        form.findViewById(R.id.btnSubmit).performClick();
        StandIn.settle();
        // The neutral button closes the result dialog; after it, the account and its paying flag
        // are in the preferences.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StandIn.settle();
        assertEquals("demo123", ListenerActivityTest.prefs().getString("password", null));
        assertTrue(ListenerActivityTest.prefs().getBoolean("payingSubscriber", false));
    }

    @Test
    public void upgradeAccountFormWithoutTheServerSaysNetwork() throws Exception {
        open(R.id.btnBrowse);
        AlertDialog form = accountForm();
        ((EditText) form.findViewById(R.id.editUsername)).setText("demo");
        ((EditText) form.findViewById(R.id.editPassword)).setText("demo123");
        // The port is what follows the last ':' of the server property, so a value ending in
        // ":8080" gives 8080.
        int port = Integer.parseInt(System.getProperty("chineselistener.server").replaceAll(".*:", ""));
        StandIn.SERVER.stop();
        // The server is restarted in finally, so later tests find it running even if the submit
        // throws.
        try {
            form.findViewById(R.id.btnSubmit).performClick();
            StandIn.settle();
        } finally {
            StandIn.SERVER.start(port);
        }
        // When the server cannot be reached, the form reports the network message.
        assertEquals(browse.getString(R.string.app_gallery_verify_failed_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private AlertDialog accountForm() {
        browse.findViewById(R.id.banner).performClick();
        StandIn.settle();
        // The banner first, then the upgrade dialog's subscribe button, which opens the account
        // form as the newest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_upgrade_sub).performClick();
        StandIn.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Dialogs.upgradeDialog shows the store upgrade with this variant's store logo. */
    @Test
    public void upgradeDialogShowsThisVariantsStore() {
        // Built directly through Dialogs rather than through the banner, and shown by the test
        // itself.
        AlertDialog dialog = Dialogs.upgradeDialog(open(R.id.btnBrowse), 30);
        dialog.show();
        assertEquals(R.drawable.google_play, shadowOf(((ImageView) dialog.findViewById(R.id.image_upgrade_store)).getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.button_upgrade_store).performClick();
        assertEquals("market://details?id=com.quanetia.chineselistener", shadowOf(browse).getNextStartedActivity().getDataString());
    }

    /** J9: my lists: the account's own tree is saved and browsed, and a list plays. */
    @Test
    public void myListsAreFetchedBrowsedAndPlayed() {
        account("demo", "demo123");
        open(R.id.btnMyWordlist);
        // The account's tree is saved in the browser's files under this name before it is browsed.
        assertTrue(browse.getFileStreamPath("private.structure.mp3").exists());
        assertEquals(Arrays.asList("Favourites 3", "Family words 2"), rows());
        click("Family words 2");
        assertEquals("Family words", handedOnAndPlayed());
    }

    @Test
    public void myListsRefusedLoginOrNoNetworkSaySo() {
        account("demo", "wrong");
        open(R.id.btnMyWordlist);
        // A refused login shows the server's own text, not a string resource.
        assertEquals("Wrong username or password.", latestMessage());
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the same button shows the unknown-host message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(R.id.btnMyWordlist);
        assertEquals(app.getString(R.string.errorUknownHost), latestMessage());
    }

    @Test
    public void myListsWorkAgainOnceTheNetworkIsBack() {
        account("demo", "demo123");
        open(R.id.btnBrowse);
        ConnectivityManager connectivity = (ConnectivityManager) browse.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Clicked on the browser's own button this time, and the message is checked right after
        // the click.
        browse.findViewById(R.id.btnMyWordlist).performClick();
        assertEquals(browse.getString(R.string.errorUknownHost), latestMessage());
        // Restoring the saved network info lets the same button load the lists on the next click.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(browse.findViewById(R.id.btnMyWordlist).isClickable());
        browse.findViewById(R.id.btnMyWordlist).performClick();
        StandIn.settle();
        assertEquals(Arrays.asList("Favourites 3", "Family words 2"), rows());
    }
}
