package com.quanetia.chineselistener;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    static MenuActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
    }

    /** J1: the launcher intent opens the menu, listing the stored playlists with their word counts. */
    @Test
    public void menuListsStoredPlaylistsWithWordCounts() {
        DAO dao = DAO.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<Word> words = new ArrayList<>();
        for (String id : Arrays.asList("1001", "1002"))
            words.add(new Word(id, "", "", "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, id));
        dao.writePlayListAndWords(-1, "Greetings", new ArrayList<>(Arrays.asList("1001", "1002")), words, null);
        MenuActivity menu = launch();
        StandIn.settle();
        ListView list = menu.getListView();
        shadowOf(list).populateItems();
        assertEquals("Greetings", ((TextView) list.getChildAt(0).findViewById(R.id.textLine)).getText().toString());
        assertEquals("2", ((TextView) list.getChildAt(0).findViewById(R.id.textSize)).getText().toString());
    }
}
