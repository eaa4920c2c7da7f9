/*
 * Loads each bundled structure tree by changing the static PublicStore.PATH_TO_STRUCTURE before it
 * builds a PublicStore. It then walks from the root to the first folder and its lists, and to the
 * first list of the second folder, checking names, list sizes, the premium flag and parent links.
 * Because the path is static, it stays set to the last language, "ru", after the test.
 */
package com.quanetia.chineselistener.publicstore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J7's bundled trees, one for each interface language. */
@RunWith(RobolectricTestRunner.class)
public class PublicStoreTest {

    /**
     * Makes groups comparable as strings: a group with list behaviour shows its name and summary
     * count, as in "Greetings 3", and a folder shows only its name.
     */
    private static List<String> names(List<TCContentGroup> groups) {
        List<String> names = new ArrayList<>();
        for (TCContentGroup group : groups)
            names.add(group.getName() + (group.getBehaviour() == TCContentGroup.BEHAVIOUR_LIST ? " " + group.getSummaryCount() : ""));
        return names;
    }

    @Test
    public void eachLanguagesTreeHasItsFoldersAndLists() {
        // Each row holds the language code, the first folder's name, that folder's two lists, and
        // then the first list of the second folder.
        String[][] expected = { { "en", "Beginner", "Greetings 3", "Numbers 3", "Family 3" },
                { "es", "Principiante", "Saludos 3", "Números 3", "Familia 3" },
                { "ru", "Начальный", "Приветствия 3", "Числа 3", "Семья 3" } };
        for (String[] language : expected) {
            PublicStore.PATH_TO_STRUCTURE = "audiotrainer.structure." + language[0] + ".mp3";
            // Built after the assignment so that this store uses the new path.
            PublicStore store = new PublicStore(RuntimeEnvironment.getApplication(), 0);
            List<TCContentGroup> folders = store.getChildrenOfGroup(store.getRoot(), false);
            assertEquals(language[1], folders.get(0).getName());
            List<TCContentGroup> lists = store.getChildrenOfGroup(folders.get(0), false);
            assertEquals(Arrays.asList(language[2], language[3]), names(lists));
            // The first folder's lists are free, while the one checked in the second folder is
            // premium.
            assertFalse(lists.get(0).premium);
            TCContentGroup premium = store.getChildrenOfGroup(folders.get(1), false).get(0);
            assertEquals(language[4], names(Arrays.asList(premium)).get(0));
            assertTrue(premium.premium);
            assertEquals(folders.get(0), store.getParentOfGroup(lists.get(1)));
            assertEquals(store.getRoot(), store.getParentOfGroup(folders.get(0)));
            // The root has no parent and gives null, not itself.
            assertNull(store.getParentOfGroup(store.getRoot()));
        }
    }
}
