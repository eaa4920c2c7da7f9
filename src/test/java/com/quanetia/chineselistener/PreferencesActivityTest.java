/*
 * Opens the settings, guide, app gallery and word-list app screens from the menu's buttons, then
 * checks the effect of each choice. Those effects are preferences read back through Preferences,
 * audio files moved or deleted, and DAO rows removed or reset. openFromMenu follows the intent a
 * button started and builds that activity, and okLatest confirms whichever dialog appeared last;
 * both call StandIn.settle afterwards. Storage tests set the external storage state and register
 * free-space figures before pressing the checkbox, because the move depends on both. Several tests
 * first use ListenerActivityTest's download and prefs helpers to store playlists and preferences.
 */
package com.quanetia.chineselistener;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.Preferences;
import com.quanetia.chineselistener.classes.Tools;
import com.quanetia.chineselistener.classes.Word;
import com.quanetia.chineselistener.controllers.AboutActivity;
import com.quanetia.chineselistener.controllers.MenuActivity;
import com.quanetia.chineselistener.controllers.PreferencesActivity;
import com.quanetia.chineselistener.database.DAO;
import com.quanetia.chineselistener.picker.NumberPicker;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * Set by openSettings so that later steps and dialogs can reach the same screen.
     */
    private PreferencesActivity settings;
    private MenuActivity menu;

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /** Opens what the menu's button starts. */
    private <T extends android.app.Activity> T openFromMenu(int button, Class<T> expected) {
        menu = MenuActivityTest.launch();
        menu.findViewById(button).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // Fails if the button started anything other than the expected activity.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        StandIn.settle();
        return activity;
    }

    private PreferencesActivity openSettings() {
        // Assigns the field and returns it, so calls can chain straight into findViewById.
        return settings = openFromMenu(R.id.settings, PreferencesActivity.class);
    }

    private void okLatest() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.settle();
    }

    /** J10: each setting is stored where the app reads it. */
    @Test
    public void settingsAreStoredForTheApp() {
        openSettings();
        // The version line shows the running version.
        assertEquals("Version 1.9.2", ((TextView) settings.findViewById(R.id.runningVersion)).getText().toString());
        // One click each turns shuffle on and selects traditional characters, zhuyin and
        // single-pass playback.
        for (int id : new int[] { R.id.shuffleModeOn, R.id.radioTradChin, R.id.radioZhuyin, R.id.playbackSingle })
            settings.findViewById(id).performClick();
        // A new Preferences reads from storage, so each check sees what was written rather than
        // the screen's state.
        Preferences pref = new Preferences(settings);
        assertTrue(pref.isInShuffleMode());
        assertTrue(pref.isCharacterId(R.id.radioTradChin));
        assertTrue(pref.isPinyinId(R.id.radioZhuyin));
        assertTrue(pref.isLoopMode(R.id.playbackSingle));
        SeekBar speed = settings.findViewById(R.id.seekbarSpeed);
        assertEquals("Delay before the translation (1000ms):", ((TextView) settings.findViewById(R.id.seekSpeedDescription)).getText().toString());
        // The change only updates the label; the value is stored at onStopTrackingTouch, so both
        // calls are needed before 2500 can be read back.
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 2500, true);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals(2500, new Preferences(settings).getTimeBetweenTranslations());
        assertEquals("Delay before the translation (2500ms):", ((TextView) settings.findViewById(R.id.seekSpeedDescription)).getText().toString());
    }

    /** Loop-for asks the minutes with the number picker. */
    @Test
    public void loopForAsksTheMinutes() {
        // Choosing loop-for opens a dialog containing the number picker.
        openSettings().findViewById(R.id.playbackLoopFor).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(15);
        // OK stores both the mode and 15 as the minutes.
        okLatest();
        Preferences pref = new Preferences(settings);
        assertTrue(pref.isLoopMode(R.id.playbackLoopFor));
        assertEquals(15, pref.getPlayBackTimeInMinutes());
    }

    /** The interface language: the screen comes back in Spanish. */
    @Test
    public void languageRestartsTheScreenInSpanish() {
        // Choosing Spanish finishes the settings screen and starts it again, so the new language
        // is only seen in an activity built from the started intent.
        openSettings().findViewById(R.id.radioSpanish).performClick();
        assertTrue(settings.isFinishing());
        Intent again = shadowOf(settings).getNextStartedActivity();
        PreferencesActivity spanish = Robolectric.buildActivity(PreferencesActivity.class, again).setup().get();
        // The rebuilt screen's version line and the stored language code are both Spanish.
        assertEquals("Versión 1.9.2", ((TextView) spanish.findViewById(R.id.runningVersion)).getText().toString());
        assertEquals("es", Tools.getLanguageCode(spanish));
    }

    /** Another user on the lite app is confirmed, then the old user's data goes. */
    @Test
    public void anotherAccountDeletesTheOldUsersData() throws Exception {
        // A stored playlist with audio, so the change of user has data to remove.
        Playlist lesson = ListenerActivityTest.download("Lesson 1", "1001")[0];
        ListenerActivityTest.prefs().edit().putString("username", "demo").putString("password", "demo123").commit();
        openSettings().findViewById(R.id.btnUpdateAccount).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.username)).setText("student");
        ((EditText) form.findViewById(R.id.password)).setText("nihao");
        // OK on the form for a different user brings up a warning that data will be deleted; the
        // second OK confirms it.
        okLatest();
        assertEquals(settings.getString(R.string.willDeleteDescription), MenuActivityTest.dialogText(ShadowAlertDialog.getLatestAlertDialog()));
        okLatest();
        assertEquals("student", ListenerActivityTest.prefs().getString("username", null));
        // After confirming, the audio base folder and every playlist are gone and the new user is
        // stored.
        assertFalse(Tools.getBaseFolder(settings).exists());
        assertTrue(DAO.getInstance(settings).getAllPlaylists().isEmpty());
        // A real half-second wait, because this preference has not yet been written when the
        // looper-driven steps above finish.
        Thread.sleep(500);
        assertTrue(ListenerActivityTest.prefs().contains("payingSubscriber"));
    }

    /** J11: delete keeps what another playlist shares; reset sets the frequencies back. */
    @Test
    public void playlistsAreDeletedAndReset() {
        // Lesson 1 holds 1001 and 1002, and Lesson 2 shares 1002.
        ListenerActivityTest.download("Lesson 1", "1001", "1002");
        Playlist other = ListenerActivityTest.download("Lesson 2", "1002")[0];
        DAO dao = DAO.getInstance(RuntimeEnvironment.getApplication());
        Word word = dao.getPlayListWords(other).get(0);
        // A count of 7 differs from the value reset restores, so the reset can be seen.
        word.setCount(7);
        dao.updateWordRange(word);
        LinearLayout rows = openSettings().findViewById(R.id.linearLayoutList);
        assertEquals(2, rows.getChildCount());
        // Each row shows its size in megabytes.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.textSize)).getText().toString().endsWith(" MB]"));
        // Row 0 is Lesson 1; deleting it removes 1001's audio but keeps 1002's, which Lesson 2
        // still holds.
        rows.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        okLatest();
        File chinese = Tools.getAudioFolder(Tools.getBaseFolder(settings), "chinese");
        assertFalse(new File(chinese, "1001").exists());
        assertTrue(new File(chinese, "1002").exists());
        assertEquals(1, rows.getChildCount());
        // The one row left is Lesson 2, and reset puts its word's frequency back to 5.
        rows.getChildAt(0).findViewById(R.id.buttonReset).performClick();
        okLatest();
        assertEquals(5, dao.getPlayListWords(other).get(0).getCount());
    }

    /** J12: the SD card box moves the audio and stores the choice. */
    @Test
    public void audioMovesToTheSdCardAndBack() {
        ListenerActivityTest.download("Lesson 1", "1001");
        // Mounted storage, plus free space registered on both folders, lets the move run in both
        // directions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openSettings();
        ShadowStatFs.registerStats(settings.getExternalFilesDir(null), 1000, 1000, 1000);
        ShadowStatFs.registerStats(settings.getFilesDir(), 1000, 1000, 1000);
        settings.findViewById(R.id.checkBoxSdcard).performClick();
        okLatest();
        // The audio is moved under chineselistener in the external files folder, keeping its
        // audio_chinese subfolder.
        File external = new File(settings.getExternalFilesDir(null), "chineselistener/audio_chinese/1001");
        assertTrue(external.exists());
        assertTrue(ListenerActivityTest.prefs().getBoolean("SDCard", false));
        // The app's base folder now points there, and the SDCard choice is stored.
        assertEquals(external.getParentFile().getParentFile(), Tools.getBaseFolder(settings));
        // Unticking moves the files back to internal storage and removes the external copy.
        settings.findViewById(R.id.checkBoxSdcard).performClick();
        okLatest();
        assertFalse(external.exists());
        assertTrue(new File(settings.getFilesDir(), "chineselistener/audio_chinese/1001").exists());
    }

    /** A move that fails part way keeps the audio where the app reads it, and the box with it. */
    @Test
    public void failedMoveKeepsTheAudioWhereItWas() throws IOException {
        ListenerActivityTest.download("Lesson 1", "1001");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openSettings();
        ShadowStatFs.registerStats(settings.getExternalFilesDir(null), 1000, 1000, 1000);
        // A plain file sitting where the audio_english folder must go makes the move fail part way
        // through.
        new File(settings.getExternalFilesDir(null), "chineselistener").mkdirs();
        new FileOutputStream(new File(settings.getExternalFilesDir(null), "chineselistener/audio_english")).close();
        CheckBox box = settings.findViewById(R.id.checkBoxSdcard);
        box.performClick();
        okLatest();
        // Both audio files are still found under the base folder the app reads, and the box is
        // left unticked.
        assertTrue(new File(Tools.getBaseFolder(settings), "audio_chinese/1001").exists());
        assertTrue(new File(Tools.getBaseFolder(settings), "audio_english/1001").exists());
        assertFalse(box.isChecked());
    }

    @Test
    public void noExternalStorageOrTooLittleSpaceLeavesTheBox() {
        ListenerActivityTest.download("Lesson 1", "1001");
        // With storage removed, ticking the box only shows a message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CheckBox box = openSettings().findViewById(R.id.checkBoxSdcard);
        box.performClick();
        assertEquals(settings.getString(R.string.noExternalStorageFound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted, but with zero free blocks, so the space check fails instead.
        ShadowStatFs.registerStats(settings.getExternalFilesDir(null), 100, 0, 0);
        box.performClick();
        assertEquals(settings.getString(R.string.notEnoughSpace), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining the warning leaves the box unticked and SDCard false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.settle();
        assertFalse(box.isChecked());
        assertFalse(ListenerActivityTest.prefs().getBoolean("SDCard", false));
    }

    /** J12: at the menu's start, files follow a changed external folder. */
    @Test
    public void filesFollowAChangedExternalFolder() throws IOException {
        // An earlier external folder holding one audio file is recorded as externalStorageDir with
        // SDCard on, as though the device's external folder had since changed.
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old-sd");
        new File(old, "chineselistener/audio_chinese").mkdirs();
        new FileOutputStream(new File(old, "chineselistener/audio_chinese/1001")).close();
        ListenerActivityTest.prefs().edit().putBoolean("SDCard", true).putString("externalStorageDir", old.getPath()).commit();
        MenuActivity menu = MenuActivityTest.launch();
        // Starting the menu copies the file into the current base folder and deletes the old
        // folder.
        assertTrue(new File(Tools.getBaseFolder(menu), "audio_chinese/1001").exists());
        assertFalse(old.exists());
    }

    /** With no folder stored, the audio already is where the app reads it: nothing else is moved. */
    @Test
    public void sdCardWithNoStoredFolderMovesNothing() throws IOException {
        // An unrelated file in external storage that must survive.
        File other = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        other.getParentFile().mkdirs();
        new FileOutputStream(other).close();
        // SDCard is on, but no externalStorageDir is stored.
        ListenerActivityTest.prefs().edit().putBoolean("SDCard", true).commit();
        MenuActivityTest.launch();
        assertTrue(other.exists());
    }

    /** A copy that fails leaves the stored folder, and the audio in it, as they were. */
    @Test
    public void failedFollowKeepsTheOldFolder() throws IOException {
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old-sd");
        new File(old, "chineselistener/audio_chinese").mkdirs();
        new FileOutputStream(new File(old, "chineselistener/audio_chinese/1001")).close();
        // A plain file where the chineselistener folder must be created blocks the copy.
        File blocked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "chineselistener");
        blocked.getParentFile().mkdirs();
        new FileOutputStream(blocked).close();
        ListenerActivityTest.prefs().edit().putBoolean("SDCard", true).putString("externalStorageDir", old.getPath()).commit();
        MenuActivity menu = MenuActivityTest.launch();
        // The audio still resolves through the base folder, so the app keeps reading from the old
        // folder.
        assertTrue(new File(Tools.getBaseFolder(menu), "audio_chinese/1001").exists());
    }

    /** J13: the guide shows the help page of the interface language, its store link for this variant. */
    @Test
    public void guideShowsTheHelpOfTheLanguage() {
        // Spanish is stored as the interface language before the menu opens.
        ListenerActivityTest.prefs().edit().putInt("languageSetting", R.id.radioSpanish).commit();
        AboutActivity about = openFromMenu(R.id.guide, AboutActivity.class);
        // The guide's WebView is the first child of the content view, and its HTML is read from
        // the last loadDataWithBaseURL call.
        String html = shadowOf((WebView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Guía de Audio Trainer"));
        // The store link names this app's package, followed by the closing quote of the attribute.
        assertTrue(html, html.contains("https://play.google.com/store/apps/details?id=com.quanetia.chineselistener\""));
    }

    /** J14: more apps pages through the other apps; install opens the store page of the one shown. */
    @Test
    public void moreAppsShowsTheOtherApps() {
        openSettings();
        // Four apps are unseen before the gallery opens and none afterwards; the same 30 is passed
        // both times.
        assertEquals(4, TCAppGalleryActivity.getPackageUnseenCount(settings, 30));
        settings.findViewById(R.id.btnMoreApps).performClick();
        assertEquals(0, TCAppGalleryActivity.getPackageUnseenCount(settings, 30));
        TCAppGalleryActivity gallery = Robolectric.buildActivity(TCAppGalleryActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView description = gallery.findViewById(R.id.app_gallery_description_text);
        assertEquals(gallery.getString(R.string.app_gallery_trainchinese), description.getText().toString());
        // Next moves the pager to item 1, and install then opens the market page of the app shown
        // there.
        gallery.findViewById(R.id.app_gallery_next).performClick();
        StandIn.settle();
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.app_gallery_pager)).getCurrentItem());
        gallery.findViewById(R.id.app_gallery_install).performClick();
        assertEquals("market://details?id=com.quanetia.chinesewriterlite", shadowOf(gallery).getNextStartedActivity().getDataString());
    }

    /** J15: the trainchinese button opens the app when installed, else offers its store page. */
    @Test
    public void trainchineseButtonOpensTheAppOrItsStorePage() {
        menu = MenuActivityTest.launch();
        // With the app not installed, a dialog offers its store page; OK starts the market link,
        // which is found on the application rather than on the menu.
        menu.findViewById(R.id.buttonTrainchinese).performClick();
        okLatest();
        assertEquals("market://details?id=com.quanetia.trainchinese", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.quanetia.trainchinese";
        // Installing the package and registering a launcher activity for it lets the button
        // resolve an intent that opens the app.
        shadowOf(menu.getPackageManager()).installPackage(installed);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.quanetia.trainchinese";
        main.activityInfo.name = "com.quanetia.trainchinese.Main";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.quanetia.trainchinese"), main);
        menu.findViewById(R.id.buttonTrainchinese).performClick();
        // The second press starts that launcher activity directly.
        assertEquals("com.quanetia.trainchinese.Main", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    /** J16: a system language other than en, es or ru: the picker appears and stores the choice. */
    @Test
    public void otherSystemLanguageAsksForOne() {
        // French is not one of en, es or ru, so the first start asks for a language.
        RuntimeEnvironment.setQualifiers("fr");
        menu = MenuActivityTest.launch();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) picker.findViewById(R.id.languageRadios)).check(R.id.radioRussian);
        // OK stores the chosen radio button's id as languageSetting.
        okLatest();
        assertEquals(R.id.radioRussian, ListenerActivityTest.prefs().getInt("languageSetting", -1));
    }
}
