/*
 * Robolectric test of the chooser screen for a view intent. It registers two exported viewer
 * activities of other packages for text/html file URIs in the shadow package manager. It then
 * starts ResolverActivityEx with the view intent as EXTRA_INTENT and polls until its RecyclerView
 * has three rows. It checks the row order, the highlight of a typed search word, and the intent
 * started by tapping a row.
 */
package belviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResolverActivityExTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Installs an exported activity of another app that views HTML files. */
    private static void installViewer(String pkg, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
        // This adds the component to the shadow package manager, or returns the entry already
        // there.
        ActivityInfo info = pm.addActivityIfNotPresent(viewer);
        info.exported = true;
        // The label is what later appears as the row title.
        info.nonLocalizedLabel = label;
        // The filter matches the intent built in the test: ACTION_VIEW, CATEGORY_DEFAULT, the file
        // scheme and text/html.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("text/html");
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /**
     * The looper is idled and the list is laid out at 480×800 so that view holders exist.
     * findViewHolderForAdapterPosition returns null for an unbound position, so every row has to
     * fit on that screen.
     */
    private static List<TextView> titles(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(list.findViewHolderForAdapterPosition(i).itemView.findViewById(android.R.id.text1));
        }
        return titles;
    }

    @Test
    public void listsTheViewersOfAnHtmlFileFindsATypedWordAndStartsTheTappedOne() throws Exception {
        // Beta is installed before Alpha, so the Alpha-then-Beta order checked below does not come
        // from install order.
        installViewer("com.example.beta", "Beta Browser");
        installViewer("com.example.alpha", "Alpha Reader");
        File page = tmp.newFile("page.html");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(page), "text/html");
        ResolverActivityEx activity = Robolectric.buildActivity(ResolverActivityEx.class,
                new Intent().putExtra(Intent.EXTRA_INTENT, view)).setup().get();
        RecyclerView list = activity.findViewById(R.id.resolverList);

        // The rows can appear after setup. The loop idles the main looper every 10 ms until there
        // are three rows or 60 seconds have passed.
        long end = System.currentTimeMillis() + 60000;
        while (list.getAdapter().getItemCount() < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<TextView> titles = titles(list);
        assertEquals(3, titles.size());
        // The app's own web viewer comes first, ahead of both installed viewers.
        assertEquals(activity.getString(R.string.local_webviewer), titles.get(0).getText().toString());
        assertEquals("Alpha Reader", titles.get(1).getText().toString());
        assertEquals("Beta Browser", titles.get(2).getText().toString());

        ((EditText) activity.findViewById(R.id.resolverSearch)).setText("beta");
        // The titles are read again after typing, because the list is rebound.
        titles = titles(list);
        // Only the matching title becomes Spanned with one background-colour span, and Alpha's
        // title stays plain text.
        Spanned beta = (Spanned) titles.get(2).getText();
        assertEquals(1, beta.getSpans(0, beta.length(), BackgroundColorSpan.class).length);
        assertTrue(!(titles.get(1).getText() instanceof Spanned));

        // Tapping position 2 must start Beta's viewer with the file URI and finish the chooser.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Viewer"), started.getComponent());
        assertEquals(Uri.fromFile(page), started.getData());
        assertTrue(activity.isFinishing());
    }
}
