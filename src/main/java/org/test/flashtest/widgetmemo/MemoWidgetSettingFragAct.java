package org.test.flashtest.widgetmemo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import app.dday.setting.DdaySettingFragment;
import app.dday.setting.MemoWidgetSettingFragment;

/**
 * Edits one memo or D-day widget: a Memo tab (MemoWidgetSettingFragment) and a D-day tab
 * (DdaySettingFragment) under a header that shows the text or title being edited. It opens on the
 * tab of the widget's kind (extra INTENT_WIDGET_TYPE, 2 for D-day). A save records the widget in
 * the "history" preferences that the memo widget list reads, and ends with RESULT_OK.
 */
public class MemoWidgetSettingFragAct extends MyAppCompatActivity implements View.OnClickListener {
    /** Set by DdaySettingFragment to the D-day title being edited. */
    public TextView titleView;
    /** Set by MemoWidgetSettingFragment to the memo text being edited. */
    public TextView memoTextView;

    private int widgetId;
    private int sizeType;
    private Button memoTabButton;
    private Button ddayTabButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_memo_setting_frag_act);
        titleView = findViewById(R.id.settingTitleTv);
        memoTextView = findViewById(R.id.settingMemoTv);
        memoTabButton = findViewById(R.id.memoTabBtn);
        ddayTabButton = findViewById(R.id.ddayTabBtn);
        memoTabButton.setOnClickListener(this);
        ddayTabButton.setOnClickListener(this);

        widgetId = getIntent().getIntExtra("INTENT_WIDGET_ID", 0);
        sizeType = getIntent().getIntExtra("INTENT_SIZE_TYPE", 1);
        if (savedInstanceState == null) {
            showTab(getIntent().getIntExtra("INTENT_WIDGET_TYPE", 0) == 2);
        }
    }

    private void showTab(boolean dday) {
        memoTabButton.setSelected(!dday);
        ddayTabButton.setSelected(dday);
        titleView.setVisibility(dday ? View.VISIBLE : View.GONE);
        memoTextView.setVisibility(dday ? View.GONE : View.VISIBLE);
        Fragment fragment = dday ? DdaySettingFragment.newInstance(widgetId, sizeType)
                : MemoWidgetSettingFragment.newInstance(widgetId, sizeType);
        getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, fragment).commitNow();
    }

    @Override
    public void onClick(View v) {
        if (v == memoTabButton && !memoTabButton.isSelected()) {
            showTab(false);
        } else if (v == ddayTabButton && !ddayTabButton.isSelected()) {
            showTab(true);
        }
    }

    /**
     * Records the saved widget in the "history" list as "sizeType,createMillis,widgetType,title";
     * a widget already listed keeps its creation time.
     */
    public void updateWidgetItem(String widgetId, int widgetType, int sizeType, String title) {
        SharedPreferences history = getSharedPreferences("history", MODE_PRIVATE);
        long created = System.currentTimeMillis();
        String[] old = history.getString(widgetId, "").split(",");
        if (old.length >= 2) {
            try {
                created = Long.parseLong(old[1]);
            } catch (NumberFormatException e) {
                // an unreadable entry is replaced with a new creation time
            }
        }
        history.edit().putString(widgetId, sizeType + "," + created + "," + widgetType + "," + (title != null ? title : "")).apply();
    }

    /** Closes the editor; a saved edit answers RESULT_OK so that the list or viewer reloads. */
    public void finishSetting(boolean saved) {
        if (saved) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.settingContainer);
        boolean asking = false;
        if (shown instanceof DdaySettingFragment) {
            asking = ((DdaySettingFragment) shown).confirmDiscard();
        } else if (shown instanceof MemoWidgetSettingFragment) {
            asking = ((MemoWidgetSettingFragment) shown).hasUnsavedChanges();
        }
        if (!asking) {
            super.onBackPressed();
        }
    }
}
