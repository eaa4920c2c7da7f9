/*
 * Runs ListenerActivity under Robolectric on playlists that the menu has actually downloaded, and
 * steps the main looper's clock so the listening sequence can advance. Every sound the activity
 * loads goes through the media info provider set in setUp. That provider logs the word id and side
 * into played and gives each sound 1000 ms, so timed idles produce a predictable order of loads.
 * The helpers listen, shown and text start the activity and read its current page and labels, and
 * prefs and download are static so the other test classes can reuse them. Private fields such as
 * currentWord, words and audio are read by reflection.
 */
package com.quanetia.chineselistener;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quanetia.chineselistener.classes.Playlist;
import com.quanetia.chineselistener.classes.TCAutosizingTextView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListenerActivityTest {
    /** What the player was given, in turn: the word's id, then zh or tr. */
    private final List<String> played = new ArrayList<>();
    /**
     * Assigned in listen before setup, so it is already set when the provider runs during the
     * activity's first start; a later listen call replaces it.
     */
    private ListenerActivity listener;

    @Before
    public void setUp() {
        StandIn.reset();
        // The provider runs when a sound is prepared, not when it starts, so a sound loaded for a
        // coming wait is logged even if a pause keeps it from ever playing; it reads currentWord
        // and playingTranslation at that moment, so each entry names the word and side about to
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Word word = ReflectionHelpers.getField(listener, "currentWord");
            played.add(word.getWordId() + (ReflectionHelpers.<Boolean>getField(listener, "playingTranslation") ? " tr" : " zh"));
            // Each sound reports 1000 ms, which fixes how much idled looper time every play takes.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /**
     * The store the activity reads its settings from and writes its play counts to.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Sends the named list through the menu the same way fromTrainchinese extras arrive, so words
     * and audio really get stored, then returns the playlists the menu hands to the listener.
     */
    static Playlist[] download(String name, String... ids) {
        return MenuActivityTest.playlistsStarted(MenuActivityTest.receive(MenuActivityTest.fromTrainchinese(name, ids)));
    }

    private ActivityController<ListenerActivity> listen(Playlist... playlists) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListenerActivity.class)
                .putExtra(ListenerActivity.INTENT_PLAYLISTARRAY, playlists);
        ActivityController<ListenerActivity> controller = Robolectric.buildActivity(ListenerActivity.class, intent);
        // Taken before setup because setup runs onCreate and onResume, which can already load the
        // first sound and so call the provider that reads this field.
        listener = controller.get();
        controller.setup();
        return controller;
    }

    /**
     * Advances the main looper's clock and runs every posted callback that falls due; this is how
     * the tests let sounds end and waits pass.
     */
    private static void idleFor(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the tagged view on the pager's child at index 1, the page the tests treat as the
     * current word's; after a swipe to page 0 or 2, the new word shows there.
     */
    private String shown(String tag) {
        ViewPager pager = listener.findViewById(R.id.viewPager);
        return String.valueOf(((TCAutosizingTextView) pager.getChildAt(1).findViewWithTag(tag)).getText());
    }

    private String text(int id) {
        return ((TextView) listener.findViewById(id)).getText().toString();
    }

    /** J3: Chinese, then the translation, then the next word, wrapping round with the loop count. */
    @Test
    public void playsEachWordsChineseThenTranslationInTurn() {
        listen(download("Lesson 1", "1001", "1002", "1003"));
        // Word 1001 appears with the default tone-marked pinyin and simplified characters.
        assertEquals("你好", shown("textViewChinese"));
        assertEquals("nǐ hǎo", shown("textViewPinyin"));
        assertEquals("hello", shown("textViewTranslate"));
        assertEquals("Now playing: Lesson 1", text(R.id.currentPlaylist));
        // With 1000 ms sounds, 20 s is enough for all three words and the start of a second loop;
        // only the first seven loads are checked.
        idleFor(20000);
        assertEquals(Arrays.asList("1001 zh", "1001 tr", "1002 zh", "1002 tr", "1003 zh", "1003 tr", "1001 zh"), played.subList(0, 7));
        // The loop counter reached 1 once 1003's translation led back round to 1001.
        assertEquals("Loops: 1 (0%)", text(R.id.timesLooped));
        // The first word's stored play count reached 1, so each completed play is written through
        // the DAO.
        assertEquals(1, DAO.getInstance(listener).getPlayListWords(DAO.getInstance(listener).getPlaylist(1)).get(0).getPlayed());
    }

    @Test
    public void swapPlaysTheTranslationFirst() {
        listen(download("Lesson 1", "1001", "1002"));
        // Swap is pressed after 1001's Chinese was already loaded at start, so that word is
        // unaffected; from 1002 on, the translation is loaded before the Chinese.
        listener.findViewById(R.id.buttonSwap).performClick();
        idleFor(8000);
        assertEquals(Arrays.asList("1001 zh", "1002 tr", "1002 zh"), played.subList(0, 3));
    }

    @Test
    public void tapSkipsToTheTranslationAndPauseStops() {
        listen(download("Lesson 1", "1001", "1002"));
        // At 300 ms, 1001's Chinese is still playing.
        idleFor(300);
        ViewPager pager = listener.findViewById(R.id.viewPager);
        // Tapping the Chinese text jumps straight to the translation instead of waiting out the
        // Chinese and the delay.
        pager.getChildAt(1).findViewWithTag("textViewChinese").performClick();
        idleFor(3100);
        // By 3100 ms only these two sounds had been loaded, so the tap did not also advance to the
        // next word.
        assertEquals(Arrays.asList("1001 zh", "1001 tr"), played);
        // The play button now pauses, and 20 s later nothing more has been loaded.
        listener.findViewById(R.id.playbutton).performClick();
        idleFor(20000);
        assertEquals(2, played.size());
    }

    /** The player of the current word's sound: prepared while its wait lasts, then started. */
    private ShadowMediaPlayer.State comingPlayer() {
        // Reaches the MediaPlayer held by the activity's audio object; its state shows whether the
        // last loaded sound was only prepared or actually started.
        Object audio = ReflectionHelpers.getField(listener, "audio");
        return shadowOf(ReflectionHelpers.<MediaPlayer>getField(audio, "mediaPlayer")).getState();
    }

    @Test
    public void pauseInTheWaitCancelsTheComingTranslation() {
        listen(download("Lesson 1", "1001", "1002"));
        // At 2000 ms the Chinese has ended and the translation is already loaded for the wait
        // before it, which is why "1001 tr" gets logged.
        idleFor(2000);
        listener.findViewById(R.id.playbutton).performClick();
        idleFor(20000);
        assertEquals(Arrays.asList("1001 zh", "1001 tr"), played);
        // PREPARED shows that the pause cancelled the start of that translation, not its loading.
        assertEquals(ShadowMediaPlayer.State.PREPARED, comingPlayer());
    }

    @Test
    public void tapInTheWaitKeepsTheNextWaitWhole() {
        listen(download("Lesson 1", "1001", "1002"));
        idleFor(2000);
        ViewPager pager = listener.findViewById(R.id.viewPager);
        // A tap during the wait plays the translation at once instead of at the end of the wait.
        pager.getChildAt(1).findViewWithTag("textViewChinese").performClick();
        idleFor(3000);
        assertEquals(Arrays.asList("1001 zh", "1001 tr", "1002 zh", "1002 tr"), played);
        // At 5000 ms, 1002's translation is still only prepared, so the wait after 1002's Chinese
        // is running at full length rather than ending early on a remainder of the wait the tap
        // cut short.
        assertEquals(ShadowMediaPlayer.State.PREPARED, comingPlayer());
    }

    @Test
    public void swipesMoveBackAndForward() {
        listen(download("Lesson 1", "1001", "1002", "1003"));
        // Selecting page 2 and then reporting the scroll as idle drives a forward swipe; the word
        // changes once the pager settles.
        listener.onPageSelected(2);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals("谢谢", shown("textViewChinese"));
        // Two back swipes from 1002 go to 1001 and then wrap round to the last word, 1003.
        listener.onPageSelected(0);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        listener.onPageSelected(0);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertEquals("再见", shown("textViewChinese"));
    }

    /** A swipe stops the sound; play then plays the word swiped to. */
    @Test
    public void playAfterASwipePlaysTheNewWord() {
        listen(download("Lesson 1", "1001", "1002", "1003"));
        // 1001's Chinese is playing when the swipe arrives; the swipe stops it.
        idleFor(300);
        listener.onPageSelected(2);
        listener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        listener.findViewById(R.id.playbutton).performClick();
        idleFor(300);
        // 1002's Chinese follows 1001's directly, with no translation loaded in between.
        assertEquals(Arrays.asList("1001 zh", "1002 zh"), played);
        // STARTED, unlike the paused cases, shows that play actually began the new word's sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, comingPlayer());
    }

    /** A text too tall for the view even at size 0 is laid out once, not sized for ever. */
    @Test
    public void textTooTallAtAnySizeStillLaysOut() throws InterruptedException {
        // Three lines in a view 2 pixels high cannot fit at any text size.
        TCAutosizingTextView view = new TCAutosizingTextView(RuntimeEnvironment.getApplication(), "一\n二\n三", false, 0xffffffff);
        // Layout runs on a daemon thread so that, if sizing never ends, the join times out and the
        // assert fails instead of hanging the run; the daemon flag stops a stuck thread from
        // keeping the JVM alive.
        Thread layout = new Thread(() -> view.layout(0, 0, 100, 2));
        layout.setDaemon(true);
        layout.start();
        layout.join(10000);
        assertFalse(layout.isAlive());
        // A non-null layout field shows that layout completed.
        assertTrue(ReflectionHelpers.getField(view, "layout") != null);
    }

    /** Chinese plays 1 to 9 times, the translation 0 to 9; the counts are kept after leaving. */
    @Test
    public void playCountsKeepTheirBoundsAndAreKept() {
        ActivityController<ListenerActivity> controller = listen(download("Lesson 1", "1001"));
        // Minus at the default of 1 leaves the Chinese count at 1, its floor.
        listener.findViewById(R.id.chineseLanguageMinus).performClick();
        assertEquals("x1", text(R.id.multiplyChinese));
        // Ten presses from 1 would reach 11, but the count stops at 9.
        for (int i = 0; i < 10; i++)
            listener.findViewById(R.id.chineseLanguagePlus).performClick();
        assertEquals("x9", text(R.id.multiplyChinese));
        // Two presses from the translation's default of 1 stop at 0.
        for (int i = 0; i < 2; i++)
            listener.findViewById(R.id.selectedLanguageMinus).performClick();
        assertEquals("x0", text(R.id.multiplyLanguage));
        // Pausing writes the counts; because getInt defaults to 1, reading 9 and 0 proves they
        // were written.
        controller.pause();
        assertEquals(9, prefs().getInt("timesChinese", 1));
        assertEquals(0, prefs().getInt("timesEnglish", 1));
    }

    @Test
    public void pinyinAndCharactersFollowTheSettings() {
        Playlist[] lesson = download("Lesson 1", "1002");
        // Settings are stored as the ids of the chosen radio buttons and read when a listener
        // starts.
        prefs().edit().putInt("pinyinSetting", R.id.radioP1ny1n).putInt("charSetting", R.id.radioTradChin).commit();
        listen(lesson);
        // Word 1002 appears in traditional characters with numbered pinyin.
        assertEquals("謝謝", shown("textViewChinese"));
        assertEquals("xie4xie5", shown("textViewPinyin"));
        prefs().edit().putInt("pinyinSetting", R.id.radioZhuyin).commit();
        // Each listen builds a fresh activity, so the changed setting is read again.
        listen(lesson);
        // Spaces are removed because only the zhuyin symbols are being compared.
        assertEquals("ㄒㄧㄝˋ˙ㄒㄧㄝ", shown("textViewPinyin").replace(" ", ""));
        prefs().edit().putInt("pinyinSetting", R.id.radioPinyinColor).commit();
        listen(lesson);
        // Coloured pinyin comes back as HTML font markup around the tone-marked text.
        assertEquals("<font color=#0000FF>xièxie</font>", shown("textViewPinyin"));
    }

    @Test
    public void onePassModeFinishesAfterTheLastWord() {
        prefs().edit().putInt("playback", R.id.playbackSingle).commit();
        listen(download("Lesson 1", "1001", "1002"));
        // Two words of two 1000 ms sounds each have not finished by 10 s.
        idleFor(10000);
        assertFalse(listener.isFinishing());
        idleFor(5000);
        // By 15 s the last translation is done, and the activity finishes on its own.
        assertTrue(listener.isFinishing());
        // Exactly four sounds were loaded, so no second pass was started.
        assertEquals(4, played.size());
    }

    @Test
    public void loopForModeFinishesAfterItsMinutes() {
        // A playbackTimes of 2 means minutes in this mode: 119 s is before the 120 s limit and 121
        // s is past it.
        prefs().edit().putInt("playback", R.id.playbackLoopFor).putInt("playbackTimes", 2).commit();
        listen(download("Lesson 1", "1001", "1002"));
        idleFor(119000);
        assertFalse(listener.isFinishing());
        idleFor(2000);
        assertTrue(listener.isFinishing());
    }

    @Test
    public void comingBackResumesAtTheSavedPosition() {
        Playlist[] lesson = download("Lesson 1", "1001", "1002", "1003");
        ActivityController<ListenerActivity> first = listen(lesson);
        // After 6 s, playback has moved on to 1002.
        idleFor(6000);
        assertEquals("谢谢", shown("textViewChinese"));
        // Closing the activity completely stores the position, so a new listener on the same list
        // opens at 1002 instead of the first word.
        first.pause().stop().destroy();
        listen(lesson);
        assertEquals("谢谢", shown("textViewChinese"));
    }

    @Test
    public void backTwiceLeaves() {
        listen(download("Lesson 1", "1001"));
        // The first back press only shows the toast; the second one finishes.
        listener.onBackPressed();
        assertEquals(listener.getString(R.string.pressTwiceToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(listener.isFinishing());
        listener.onBackPressed();
        assertTrue(listener.isFinishing());
    }

    /** J5: each word comes as often as its frequency, its copies spread so that none follows itself. */
    @Test
    public void shuffleRepeatsWordsByFrequencySpreadThroughTheList() {
        Playlist[] lesson = download("Lesson 1", "1001", "1002", "1003");
        DAO dao = DAO.getInstance(RuntimeEnvironment.getApplication());
        for (Word word : dao.getPlayListWords(lesson[0])) {
            // 1001 and 1002 get frequency 10 and 1003 gets 1, written back with updateWordRange.
            word.setCount(word.getWordId().equals("1003") ? 1 : 10);
            dao.updateWordRange(word);
        }
        prefs().edit().putInt("shuffleSetting", R.id.shuffleModeOn).commit();
        listen(lesson);
        // In shuffle mode the words field holds one entry per play, so its length is the sum of
        // the frequencies: 10 + 10 + 1 = 21.
        List<Word> words = ReflectionHelpers.getField(listener, "words");
        List<String> ids = new ArrayList<>();
        for (Word word : words)
            ids.add(word.getWordId());
        assertEquals(21, ids.size());
        assertEquals(10, ids.stream().filter("1001"::equals).count());
        // No entry equals the one before it; if one does, the failure message prints the whole
        // order.
        for (int i = 1; i < ids.size(); i++)
            assertFalse(ids.toString(), ids.get(i).equals(ids.get(i - 1)));
    }

    /** J5: more and less change the current word's frequency within 1 to 10, stored and shown by the bars. */
    @Test
    public void moreAndLessChangeTheFrequencyShownByTheBars() {
        Playlist[] lesson = download("Lesson 1", "1001");
        prefs().edit().putInt("shuffleSetting", R.id.shuffleModeOn).commit();
        listen(lesson);
        // Twelve presses on more stop at the upper bound of 10.
        for (int i = 0; i < 12; i++)
            listener.findViewById(R.id.ButtonMore).performClick();
        assertEquals(10, DAO.getInstance(listener).getPlayListWords(lesson[0]).get(0).getCount());
        // Five presses on less take the frequency from 10 to 5.
        for (int i = 0; i < 5; i++)
            listener.findViewById(R.id.buttonLess).performClick();
        assertEquals(5, DAO.getInstance(listener).getPlayListWords(lesson[0]).get(0).getCount());
        int[] bars = { R.id.frequencyBar1, R.id.frequencyBar2, R.id.frequencyBar3, R.id.frequencyBar4, R.id.frequencyBar5 };
        StringBuilder lit = new StringBuilder();
        // A bar counts as lit when its background is opaque white; at frequency 5, the first three
        // of the five are lit.
        for (int bar : bars)
            lit.append(((android.graphics.drawable.ColorDrawable) listener.findViewById(bar).getBackground()).getColor() == 0xffffffff ? 1 : 0);
        assertEquals("11100", lit.toString());
    }

    /** J4: the menu's select-several mode (a notice the first time) plays the ticked lists in sequence. */
    @Test
    public void severalPlaylistsPlayInSequence() {
        // Two lists are downloaded first so the menu has rows to tick.
        download("Animals", "1001");
        download("Numbers", "1004", "1005");
        MenuActivity menu = MenuActivityTest.launch();
        // The first entry into select-several mode shows a notice, which must be closed before any
        // row can be ticked.
        menu.findViewById(R.id.textMore).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.multipleLists), shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        ListView list = menu.getListView();
        // populateItems gives the ListView real child rows to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        menu.findViewById(R.id.selectAllAccept).performClick();
        // The intent the menu then started carries both ticked playlists.
        listen(MenuActivityTest.playlistsStarted(menu));
        assertEquals("Now playing: Animals", text(R.id.currentPlaylist));
        idleFor(6000);
        // After Animals' only word, playback moves to Numbers' first word, 1004, and the label
        // follows.
        assertEquals(Arrays.asList("1001 zh", "1001 tr", "1004 zh"), played.subList(0, 3));
        assertEquals("Now playing: Numbers", text(R.id.currentPlaylist));
    }

    /** J6: missing audio: yes downloads the missing words through the menu, no plays what is there. */
    @Test
    public void missingAudioIsOfferedForDownload() {
        Playlist[] lesson = download("Lesson 1", "1001", "1002");
        File base = Tools.getBaseFolder(RuntimeEnvironment.getApplication());
        // 1001's Chinese file is given a set modification time, so any later re-download of it
        // would show up as a changed time.
        File kept = new File(Tools.getAudioFolder(base, "chinese"), "1001");
        kept.setLastModified(1000);
        // 1002 now lacks its English audio, so the list is incomplete.
        new File(Tools.getAudioFolder(base, "english"), "1002").delete();
        listen(lesson);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(listener.getString(R.string.missingFilesSome), MenuActivityTest.dialogText(offer));
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(10);
        // Declining the offer plays only the words that have all their audio, here 1001 alone.
        assertEquals(1, ReflectionHelpers.<List<Word>>getField(listener, "words").size());
        // A second listener makes the same offer; accepting it hands the playlist back to the
        // menu.
        listen(lesson);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        Intent back = shadowOf(listener).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), back.getComponent().getClassName());
        // The menu, started with the extras the listener passed back, downloads the missing file
        // and starts Lesson 1 again.
        MenuActivity menu = MenuActivityTest.receive(back.getExtras());
        assertEquals("Lesson 1", MenuActivityTest.playlistsStarted(menu)[0].getName());
        assertTrue(new File(Tools.getAudioFolder(base, "english"), "1002").exists());
        // The unchanged time shows that 1001's existing Chinese audio was not fetched again.
        assertEquals(1000, kept.lastModified());
    }

    /** J6: the training list from the trainchinese app fetches its missing audio too. */
    @Test
    public void trainingListFetchesItsMissingAudio() {
        // An empty name together with the training flag marks the list as a training list.
        Bundle training = MenuActivityTest.fromTrainchinese("", "1001", "1002");
        training.putBoolean(MenuActivity.INTENT_LISTTRAINING, true);
        Playlist[] cards = MenuActivityTest.playlistsStarted(MenuActivityTest.receive(training));
        File missing = new File(Tools.getAudioFolder(Tools.getBaseFolder(RuntimeEnvironment.getApplication()), "english"), "1002");
        missing.delete();
        listen(cards);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
        // The menu downloads from the extras the listener handed back, which restores the deleted
        // file.
        MenuActivityTest.receive(shadowOf(listener).getNextStartedActivity().getExtras());
        assertTrue(missing.exists());
    }

    /** J6: several playlists with nothing playable: the listener says so and finishes. */
    @Test
    public void nothingPlayableInSeveralPlaylistsFinishes() {
        Playlist[] first = download("Animals", "1001");
        Playlist[] second = download("Numbers", "1004");
        // Deleting the whole base folder removes every audio file, so neither playlist has a
        // playable word.
        Tools.deleteDirectory(Tools.getBaseFolder(RuntimeEnvironment.getApplication()));
        listen(first[0], second[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(listener.getString(R.string.noWordIdsProvidedText), MenuActivityTest.dialogText(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the OK press's callback runs, the listener finishes.
        idleFor(10);
        assertTrue(listener.isFinishing());
    }
}
