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
        for (int i = 0; i < 100 && terms.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(terms.getText().toString().startsWith("Game Talk terms of use"));

        activity.findViewById(R.id.agreeBtn).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.minecraft_game_talk_require_check_terms), ShadowToast.getTextOfLatestToast());
        assertFalse(PrefUtil.getBoolean(activity, "pref_agreed_service_term_for_gametalk", false));

        ((CheckBox) activity.findViewById(R.id.serviceTermsChk)).setChecked(true);
        activity.findViewById(R.id.agreeBtn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(PrefUtil.getBoolean(activity, "pref_agreed_service_term_for_gametalk", false));
    }

    private CraftModel verdict(long insertDate, String path, boolean map) {
        return new CraftModel(insertDate, path, 1000L, 20000L, map);
    }

    @Test
    public void archiveVerdictsAreCachedOncePerPathAndTrimmedOldestFirst() throws Exception {
        CraftDbControl control = new CraftDbControl(RuntimeEnvironment.getApplication()).OpenDB();
        CraftDao dao = new CraftDao(control);

        CraftModel first = verdict(1, "/sdcard/Download/a.zip", true);
        first.setMapInfo(new ArrayList<>(Arrays.asList("LevelName: A", "GameType: 0")));
        assertTrue(dao.Insert(first));
        // the same path again replaces its row
        CraftModel again = verdict(2, "/sdcard/Download/a.zip", false);
        again.setMapInfo(new ArrayList<>(Arrays.asList("LevelName: B")));
        assertTrue(dao.Insert(again));
        assertEquals(1, dao.GetTotalCount());

        CraftModel found = dao.Get(verdict(0, "/sdcard/Download/a.zip", false));
        assertEquals(0, found.isMapFile);
        assertEquals(Arrays.asList("LevelName: B"), found.toArrayOfMapInfo());
        assertTrue(found._id > 0);
        // a changed size is another file
        CraftModel resized = verdict(0, "/sdcard/Download/a.zip", false);
        resized.fileSize = 1;
        assertNull(dao.Get(resized));

        assertTrue(dao.Insert(verdict(3, "/sdcard/Download/b.zip", true)));
        assertTrue(dao.Insert(verdict(4, "/sdcard/Download/c.zip", true)));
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
