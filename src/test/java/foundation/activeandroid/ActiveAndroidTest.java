/*
 * Tests the ActiveAndroid ORM layer against real model classes. It covers bulk delete and
 * reinsertion of SD-card whitelist rows with ordered and parameterised selects, and saving an
 * AUDIOS row after a Java serialisation round trip, plus a refused duplicate. It also covers round
 * trips of list and boolean columns. Each test initialises ActiveAndroid on a plain Application
 * and disposes it afterwards, so the app's own application class plays no part.
 */
package foundation.activeandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrinex.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.protocol.AUDIOS;
import module.protocol.LIKE_HISTORY;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActiveAndroidTest {

    @Before
    public void setUp() {
        // Initialises the layer before every test; tearDown disposes it, so each test opens it
        // anew.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    /**
     * Builds an unsaved whitelist row from the three card identifiers and an update time.
     */
    private static SDCardWhiteListCache card(int mid, int oid, String pnm, int updateTime) {
        SDCardWhiteListCache card = new SDCardWhiteListCache();
        card.sdMid = mid;
        card.sdOid = oid;
        card.sdPnm = pnm;
        card.updateTime = updateTime;
        return card;
    }

    /** The SD-card whitelist: replace all rows, find the newest, look a card up by bound values. */
    @Test
    public void whiteListRoundTrip() {
        card(1, 2, "old", 5).save();
        // The Delete has no where clause, so it removes the row saved just before. Only the two
        // rows saved after it remain, as the final count of 2 checks.
        new Delete().from(SDCardWhiteListCache.class).execute();
        card(3, 4, "SD64", 10).save();
        card(3, 4, "SD128", 30).save();

        // Ordering by updateTime DESC and taking a single row gives the newest, 30.
        SDCardWhiteListCache newest = new Select().from(SDCardWhiteListCache.class)
                .orderBy("updateTime DESC").executeSingle();
        assertEquals(30, newest.updateTime);
        // Values are bound through the ? placeholders. The SD64 row has updateTime 10, and the
        // deleted "old" row no longer matches.
        SDCardWhiteListCache found = new Select().from(SDCardWhiteListCache.class)
                .where("sdMid = ? AND sdOid = ? AND sdPnm = ? ", 3, 4, "SD64").executeSingle();
        assertEquals(10, found.updateTime);
        assertNull(new Select().from(SDCardWhiteListCache.class)
                .where("sdMid = ? AND sdOid = ? AND sdPnm = ? ", 1, 2, "old").executeSingle());
        assertEquals(2, new Select().from(SDCardWhiteListCache.class).execute().size());
    }

    /** A track passed through an Intent extra keeps its row; a second track of the same name is refused. */
    @Test
    public void modelKeepsRowAcrossSerialisation() throws Exception {
        AUDIOS music = new AUDIOS();
        music.name = "rain";
        music.url = "http://host/rain.mp3";
        // save returns the id of the new row.
        Long id = music.save();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The round trip produces a separate object. Saving it must update the same row and return
        // the same id, not insert a second row, as the count of 1 confirms.
        new ObjectOutputStream(bytes).writeObject(music);
        AUDIOS copy = (AUDIOS) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        copy.musicLocalPath = "/music/rain.mp3";
        assertEquals(id, copy.save());

        List<AUDIOS> all = new Select().from(AUDIOS.class).execute();
        assertEquals(1, all.size());
        assertEquals("/music/rain.mp3", all.get(0).musicLocalPath);

        // A new object with an existing name is refused: save returns -1 and the id stays null.
        AUDIOS same = new AUDIOS();
        same.name = "rain";
        assertEquals(Long.valueOf(-1), same.save());
        assertNull(same.getId());

        // Deleting by the Url column empties the table, since only one row was stored.
        new Delete().from(AUDIOS.class).where("Url = ?", music.url).execute();
        assertTrue(new Select().from(AUDIOS.class).execute().isEmpty());
    }

    /** List and boolean columns come back as they were stored. */
    @Test
    public void listAndBooleanColumns() {
        // The keyword list and the isUpload flag must come back equal after a save and a select by
        // filename.
        LIKE_HISTORY like = new LIKE_HISTORY();
        like.filename = "f1";
        like.keyword = new ArrayList<>(Arrays.asList("sky", "sea"));
        like.isUpload = true;
        like.save();

        LIKE_HISTORY loaded = new Select().from(LIKE_HISTORY.class).where("filename = ?", "f1").executeSingle();
        assertEquals(Arrays.asList("sky", "sea"), loaded.keyword);
        assertTrue(loaded.isUpload);
    }
}
