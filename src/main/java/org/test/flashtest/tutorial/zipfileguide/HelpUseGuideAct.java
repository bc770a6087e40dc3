/*
 * Shows a read-only help text for one of two guides, chosen by the "intent_help_type" extra: 1
 * loads the zip guide, and 2 loads the file-move guide in Korean or English according to
 * AppSettings. onCreate first records the guide as shown, with a flag in AppSettings and a marker
 * file under AppPaths.dataDir. It then starts LoadGuideTask, which reads the asset off the UI
 * thread, turns <b>…</b> pairs into bold spans and hands the text to bodyView in onPostExecute.
 * onDestroy stops the task and stores a shown flag in preferences.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

import storage.AppPaths;
import prefs.PrefUtil;

public class HelpUseGuideAct extends MyActivity {

    private final String zipGuideFile = "zip_use_guide_kr.txt";
    private final String fileMoveGuideKr = "file_move_use_guide_kr.txt";
    private final String fileMoveGuideEn = "file_move_use_guide_en.txt";

    private int helpType;
    private LineEditText bodyView;
    private TextView titleView;
    private ProgressBar progressBar;
    private LoadGuideTask loadTask;

    /**
     * Runs after setContentView. Title and body are made non-focusable and non-clickable so the
     * LineEditText only displays the guide and cannot be edited.
     */
    private void bindViews() {
        bodyView = findViewById(R.id.body);
        titleView = findViewById(R.id.titleTv);
        progressBar = findViewById(R.id.loadingBar);

        titleView.setFocusable(false);
        titleView.setClickable(false);
        titleView.setText("Tip");

        bodyView.setFocusable(false);
        bodyView.setClickable(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without the extra the activity closes before any layout is set, so loadTask stays null
        // and helpType stays 0. onDestroy then skips both the task stop and the preference writes.
        if (intent == null || !intent.hasExtra("intent_help_type")) {
            finish();
            return;
        }
        helpType = intent.getIntExtra("intent_help_type", 1);

        setContentView(R.layout.zipfile_guide_layout);
        bindViews();

        String guideAssetName = "";
        if (helpType == 1) {
            AppSettings.getInstance().zipGuideShown = true;
            try {
                // The marker file records on disk that the guide was seen. createNewFile leaves an
                // existing file in place, and any failure is only logged, so the guide still
                // opens.
                File f = new File(AppPaths.dataDir, ".unzipExplain");
                f.createNewFile();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            guideAssetName = zipGuideFile;
        } else if (helpType == 2) {
            guideAssetName = AppSettings.getInstance().isKorean ? fileMoveGuideKr : fileMoveGuideEn;
            AppSettings.getInstance().fileMoveGuideShown = true;
            try {
                File f = new File(AppPaths.dataDir, ".moveExplain");
                f.createNewFile();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        // The task is kept in a field so onDestroy can stop it if the screen closes while loading.
        loadTask = new LoadGuideTask(guideAssetName);
        loadTask.startTask((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_use_guide, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null)
            loadTask.stopTask();

        // Preferences are written on every destroy for types 1 and 2, whether or not the text
        // finished loading.
        if (helpType == 1) {
            PrefUtil.putBoolean(this, "pref_shown_zip_user_guide_key", true);
        } else if (helpType == 2) {
            PrefUtil.putBoolean(this, "pref_shown_file_move_user_guide_key", true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.menu_close) {
            finish();
        }
        return true;
    }


    /**
     * Reads the guide into result in doInBackground, then publishes it on the UI thread. The
     * cancelled flag is checked before reading, between lines and before publishing, so a stopped
     * task never sets bodyView.
     */
    class LoadGuideTask extends CommonTask<Void, Void, Void> {

        boolean cancelled = false;
        String assetName;
        CharSequence result;

        public LoadGuideTask(String assetName) {
            this.assetName = assetName;
        }

        // Removes each start/end tag pair and marks the enclosed text bold.
        public CharSequence highlightTags(CharSequence source, String startTag, String endTag) {
            List<Point> povList = new ArrayList<Point>();
            StringBuilder sb = new StringBuilder(source);

            int startOffset = startTag.length();
            int endOffset = endTag.length();

            // Example with "<b>" and "</b>" on "a<b>xy</b>c": sPos is 4 and ePos is 6. The end tag
            // is deleted first so sPos stays valid, then the start tag, which leaves "axyc" and
            // records the range 1..3 covering "xy".
            int sPos = sb.indexOf(startTag);
            if (sPos > -1)
                sPos += startOffset;
            int ePos = sb.indexOf(endTag, sPos);

            while (sPos > -1 && ePos > -1) {
                sb.delete(ePos, ePos + endOffset);
                sb.delete(sPos - startOffset, sPos);
                povList.add(new Point(sPos - startOffset, ePos - startOffset));

                // After both deletions the tag-free text ends at ePos - startOffset, so the next
                // search starts there.
                sPos = sb.indexOf(startTag, ePos - startOffset);
                if (sPos > -1)
                    sPos += startOffset;
                ePos = sb.indexOf(endTag, sPos);
            }

            // Spans are applied only after every tag is removed. Each recorded range is in the
            // coordinates of the final text, and later deletions always lie after earlier ranges.
            SpannableStringBuilder result = new SpannableStringBuilder(sb);
            for (int i = 0; i < povList.size(); i++) {
                result.setSpan(new StyleSpan(Typeface.BOLD), povList.get(i).x, povList.get(i).y, 33);
            }
            return result;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Only the first call sets the flag and calls cancel(false); later calls do nothing.
         */
        public void stopTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (cancelled)
                return null;

            StringBuilder text = new StringBuilder();
            String line;
            // readLine strips line endings, so each line is rejoined with the platform separator.
            String newLine = System.getProperty("line.separator");
            try {
                InputStream is = getAssets().open(assetName);
                BufferedReader bis = new BufferedReader(new InputStreamReader(is), 8192);
                try {
                    while ((line = bis.readLine()) != null) {
                        if (cancelled)
                            break;
                        text.append(line);
                        text.append(newLine);
                    }
                } finally {
                    // Closing in finally runs even when reading throws; that exception then
                    // reaches the outer catch and is logged.
                    bis.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            if (cancelled)
                return null;
            result = text.toString();

            // If highlighting throws, result keeps the plain text with the tags still in it.
            try {
                result = highlightTags(result, "<b>", "</b>");
            } catch (Exception e) {
                LogUtil.e(e);
            }

            return null;
        }

        /**
         * call from UI thread
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // While the activity is finishing, this returns before touching any view, so the
            // progress bar is left as it is.
            if (isFinishing())
                return;

            progressBar.setVisibility(View.GONE);
            if (cancelled || isCancelled()) {
                return;
            }
            bodyView.setText(result);
            // Clearing result drops the task's reference to the text once the view holds it.
            result = null;
        }

    }

}
