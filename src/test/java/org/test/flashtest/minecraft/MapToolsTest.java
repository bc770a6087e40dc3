/*
 * Exercises four parts of the map tools under Robolectric: the terms screen's agree button, the
 * download folder list and the preferences it writes on back, the level file reader fed with files
 * built by the nested Nbt writer, and the verdict cache behind CraftDao. The two screen tests poll
 * the main looper because their content only arrives after setup. The reader test passes one
 * HashMap to two reads in a row. The cache test opens the database before building the DAO and
 * closes it at the end, and no test shares fields with another.
 */
package org.test.flashtest.minecraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.minecraft.db.CraftDao;
import org.test.flashtest.minecraft.db.CraftDbControl;
import org.test.flashtest.minecraft.db.CraftModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prefs.PrefUtil;

/** The map tools' jobs that stand in the build: the board's terms gate and the cache of archive verdicts. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsTest {

    @Test
    public void termsAreAgreedOnlyWithTheBoxTicked() throws Exception {
        MineCraftGameTalkServiceTermsActivity activity = Robolectric.buildActivity(MineCraftGameTalkServiceTermsActivity.class).setup().get();
        TextView terms = activity.findViewById(R.id.serviceTermsTv);
        // The terms text is filled in after setup, so the loop idles the main looper and sleeps 20
        // ms up to 100 times, about two seconds, until the view holds text.
        for (int i = 0; i < 100 && terms.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(terms.getText().toString().startsWith("Game Talk terms of use"));

        // Clicked while the box is unticked, the screen must stay open, show the require-check
        // toast and leave the agreement preference false.
        activity.findViewById(R.id.agreeBtn).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.minecraft_game_talk_require_check_terms), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtil.getBoolean(activity, "pref_agreed_service_term_for_gametalk", false));

        ((CheckBox) activity.findViewById(R.id.serviceTermsChk)).setChecked(true);
        // With the box ticked, the same click finishes the screen with RESULT_OK and stores true
        // under the key the first check read.
        activity.findViewById(R.id.agreeBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(PrefUtil.getBoolean(activity, "pref_agreed_service_term_for_gametalk", false));
    }

    @Test
    public void downloadFolderChoicesAreSavedOnBack() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The public Download folder is created so the screen can list it as its first row.
        java.io.File download = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        java.io.File maps = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "maps");
        java.io.File more = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "more maps");
        maps.mkdirs();
        more.mkdirs();
        // folders chosen before; a folder that is gone is dropped
        PrefUtil.putString(context, "pref_mine_download_folders", maps.getAbsolutePath() + "/##/" + more.getAbsolutePath() + "/##//sdcard/gone");

        MineCraftAddDownloadFolderActivity activity = Robolectric.buildActivity(MineCraftAddDownloadFolderActivity.class).setup().get();
        android.widget.ListView list = activity.findViewById(R.id.downloadListview);
        // Polls until the list gets its adapter, since the rows also arrive after setup.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        android.widget.ListAdapter adapter = list.getAdapter();
        // Three rows: the Download folder first, then the two saved folders that exist; the
        // missing /sdcard/gone entry in the "/##/"-joined preference is not listed.
        assertEquals(3, adapter.getCount());
        android.view.View first = adapter.getView(0, null, list);
        assertEquals(activity.getString(R.string.startpage_download), ((TextView) first.findViewById(R.id.nameTv)).getText().toString());
        assertEquals(download.getAbsolutePath(), ((TextView) first.findViewById(R.id.pathTv)).getText().toString());
        assertEquals(more.getAbsolutePath(), ((TextView) adapter.getView(2, null, list).findViewById(R.id.pathTv)).getText().toString());

        // the user turns off the Download folder and the first chosen folder, then goes back
        first.findViewById(R.id.useToggleBtn).performClick();
        // Rows are fetched with a null convertView; the checks after back show that these toggle
        // clicks reach the state that gets saved.
        adapter.getView(1, null, list).findViewById(R.id.useToggleBtn).performClick();
        activity.onBackPressed();
        // Saving and finishing may wait on posted work, so the loop idles until the screen is
        // finishing.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertFalse(PrefUtil.getBoolean(context, "pref_mine_use_download_folder", true));
        // Only the folder left on stays in the list preference, with no separator; the Download
        // folder's switch is kept apart under its own boolean key.
        assertEquals(more.getAbsolutePath(), PrefUtil.getString(context, "pref_mine_download_folders", null));
    }

    /** Little-endian NBT writer for the test's level files. */
    static class Nbt {
        /**
         * Bytes are appended in call order and save reads them all at once, so every tag must be
         * written before save.
         */
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        /**
         * A tag header is one type byte followed by the name in the str layout.
         */
        Nbt tag(int type, String name) {
            out.write(type);
            return str(name);
        }

        /**
         * Writes a two-byte little-endian length, then the UTF-8 bytes: "LevelName" gives 09 00
         * and its nine bytes. write keeps only the low eight bits of each int, so a length over
         * 65535 bytes would not fit.
         */
        Nbt str(String s) {
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.write(b.length & 0xff);
            out.write(b.length >> 8);
            out.write(b, 0, b.length);
            return this;
        }

        /**
         * Writes the lowest bytes of v, least significant first: -16 with four bytes gives F0 FF
         * FF FF, and the long seed with eight bytes keeps its full two's-complement form.
         */
        Nbt le(long v, int bytes) {
            for (int i = 0; i < bytes; i++) {
                out.write((int) (v >> (8 * i)) & 0xff);
            }
            return this;
        }

        /**
         * The file is a fixed four-byte prefix, the body length as four little-endian bytes, then
         * the body; a 300-byte body gives 2C 01 00 00.
         */
        java.io.File save(java.io.File f) throws java.io.IOException {
            byte[] body = out.toByteArray();
            try (java.io.FileOutputStream fo = new java.io.FileOutputStream(f)) {
                fo.write(new byte[]{8, 0, 0, 0});
                fo.write(new byte[]{(byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16), (byte) (body.length >> 24)});
                fo.write(body);
            }
            return f;
        }
    }

    @Test
    public void levelFilesGiveTheirTopLevelValuesAndNothingStale() throws Exception {
        java.io.File dir = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "worlds");
        dir.mkdirs();
        // The root mixes top-level values of several kinds with a nested tag and a list, so the
        // reader must keep the top-level scalars and step past the others to reach SpawnX and
        // spawnMobs after them.
        Nbt world = new Nbt().tag(10, "")
                .tag(8, "LevelName").str("My World")
                .tag(3, "GameType").le(1, 4)
                .tag(4, "RandomSeed").le(-1234567890123L, 8)
                .tag(10, "abilities").tag(1, "flying").le(0, 1).tag(5, "walkSpeed").le(Float.floatToIntBits(0.1f), 4).le(0, 1)
                .tag(9, "lastOpenedWithVersion").le(3, 1).le(2, 4).le(1, 4).le(20, 4)
                .tag(3, "SpawnX").le(-16, 4)
                .tag(1, "spawnMobs").le(1, 1);
        // The closing zero byte ends the root tag opened first.
        world.out.write(0);
        java.util.HashMap map = new java.util.HashMap();
        // Values come back as strings under their tag names; flying sits inside abilities, so it
        // must not show up at the top level.
        app.archive.NbtReader.read(world.save(new java.io.File(dir, "level.dat")), map);
        assertEquals("My World", map.get("LevelName"));
        assertEquals("1", map.get("GameType"));
        assertEquals("-1234567890123", map.get("RandomSeed"));
        assertEquals("-16", map.get("SpawnX"));
        assertEquals("1", map.get("spawnMobs"));
        assertNull(map.get("flying"));

        // the same map for a file that is no world: nothing of the world before stays
        Nbt other = new Nbt().tag(10, "").tag(3, "StorageVersion").le(8, 4);
        other.out.write(0);
        // The same map is passed again, so the reader must clear the keys left from the world file
        // before filling it.
        app.archive.NbtReader.read(other.save(new java.io.File(dir, "other.dat")), map);
        assertNull(map.get("LevelName"));
        assertEquals("8", map.get("StorageVersion"));
    }

    /**
     * Builds a cache row; only the insert date, path and map flag vary between calls, while the
     * two longs stay fixed at 1000 and 20000.
     */
    private CraftModel verdict(long insertDate, String path, boolean map) {
        return new CraftModel(insertDate, path, 1000L, 20000L, map);
    }

    @Test
    public void archiveVerdictsAreCachedOncePerPathAndTrimmedOldestFirst() throws Exception {
        // The database is opened first and handed to the DAO.
        CraftDbControl control = new CraftDbControl(RuntimeEnvironment.getApplication()).OpenDB();
        CraftDao dao = new CraftDao(control);

        CraftModel first = verdict(1, "/sdcard/Download/a.zip", true);
        first.setMapInfo(new ArrayList<>(Arrays.asList("LevelName: A", "GameType: 0")));
        assertTrue(dao.Insert(first));
        // the same path again replaces its row
        CraftModel again = verdict(2, "/sdcard/Download/a.zip", false);
        again.setMapInfo(new ArrayList<>(Arrays.asList("LevelName: B")));
        // Insert returns true for the replacing row too, and the count stays at one.
        assertTrue(dao.Insert(again));
        assertEquals(1, dao.GetTotalCount());

        // The lookup ignores the insert date: date 0 still finds the row written with date 2 and
        // returns its stored values, the map flag as 0 and its map info list.
        CraftModel found = dao.Get(verdict(0, "/sdcard/Download/a.zip", false));
        assertEquals(0, found.isMapFile);
        assertEquals(Arrays.asList("LevelName: B"), found.toArrayOfMapInfo());
        assertTrue(found._id > 0);
        // a changed size is another file
        CraftModel resized = verdict(0, "/sdcard/Download/a.zip", false);
        resized.fileSize = 1;
        // The size is part of the lookup key, so a row that matches by path alone is not returned.
        assertNull(dao.Get(resized));

        assertTrue(dao.Insert(verdict(3, "/sdcard/Download/b.zip", true)));
        assertTrue(dao.Insert(verdict(4, "/sdcard/Download/c.zip", true)));
        // Rows now have insert dates 2, 3 and 4; trimming to two drops the oldest, a.zip at date
        // 2, and the list comes back as b then c.
        dao.DeleteForOverSize(2);
        List<CraftModel> left = dao.GetList();
        assertEquals(2, left.size());
        assertEquals("/sdcard/Download/b.zip", left.get(0).filePath);
        assertEquals("/sdcard/Download/c.zip", left.get(1).filePath);

        dao.DeleteAll();
        assertEquals(0, dao.GetTotalCount());
        control.CloseDB();
    }
}
