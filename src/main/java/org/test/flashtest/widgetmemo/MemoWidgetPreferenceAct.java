/*
 * Lets the user switch the 2x1 and 2x2 memo widget providers on or off at the package level. Each
 * provider becomes a ProviderRow that snapshots its enabled state and placed-widget count when the
 * activity is built, plus a checkbox with a sequential id. OK compares each checkbox with its
 * snapshot, asks for confirmation, then applies only the changed states. Unchecking a provider
 * that has widgets on screen shows a count warning but does not block the change.
 */
package org.test.flashtest.widgetmemo;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.ui.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ThemeUtil;

/**
 * Also serves as the click listener for the OK and cancel buttons and every row checkbox; onClick
 * tells them apart by reference first, then by view id.
 */
public class MemoWidgetPreferenceAct extends MyAppCompatActivity implements View.OnClickListener
{
    PackageManager packageManager;

    private Button okButton;

    private Button cancelButton;

    /**
     * Holds ProviderRow objects in the order they were added. Entries are cast back to ProviderRow
     * when read.
     */
    ArrayList rows = new ArrayList();

    /**
     * Last id handed to a row checkbox. Pre-increment in setupCheckBox makes the first id 1 and
     * the second 2.
     */
    int nextCheckBoxId = 0;

    /**
     * Must run after setContentView because it looks up views in the inflated layout.
     * packageManager must be set before any row is built, because ProviderRow queries it in its
     * constructor.
     */
    private void __buildUp()
    {
        packageManager = getPackageManager();

        okButton = (Button)findViewById(R.id.okBtn);
        cancelButton = (Button)findViewById(R.id.cancelBtn);
        LinearLayout paneLayout = (LinearLayout)findViewById(R.id.widgetListLayout);

        addProviderRow(paneLayout, MemoWidgetProvider2x1.class, "Widget 2x1");
        addProviderRow(paneLayout, MemoWidgetProvider2x2.class, "Widget 2x2");

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Building the row reads the provider's current state immediately, and checkboxes are added to
     * the pane in call order.
     */
    private void addProviderRow(LinearLayout paneLayout, Class providerClass, String s)
    {
        ProviderRow row = new ProviderRow(providerClass, this, s);
        paneLayout.addView(row.checkBox);
        rows.add(row);
    }

    public void setProviderEnabled(ComponentName componentName, int enabledState)
    {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        packageManager.setComponentEnabledSetting(componentName, enabledState, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onClick(View v)
    {
        // The first pass only checks whether any checkbox differs from its snapshot; with no
        // difference the screen closes without a dialog.
        if (okButton == v) {
            boolean anyThingChanged = false;
            Iterator iterator = rows.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                ProviderRow row = (ProviderRow)iterator.next();
                if (row.wasEnabled != row.checkBox.isChecked()) {
                    anyThingChanged = true;
                }
            } while (true);
            if (anyThingChanged) {
                // show warning message
                AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
                builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                builder.setMessage(getResources().getString(R.string.widget_memo_save_warning));
                builder.setPositiveButton(getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // On confirmation, each changed row is written as explicitly
                                // enabled or disabled, never back to the default state, and the
                                // activity finishes after all writes.
                                Iterator iterator = rows.iterator();
                                do {
                                    if (!iterator.hasNext()) {
                                        break;
                                    }
                                    ProviderRow row = (ProviderRow)iterator.next();
                                    if (row.wasEnabled != row.checkBox.isChecked()) {
                                        int enabledState = row.checkBox.isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                                        setProviderEnabled(row.componentName, enabledState);
                                    }
                                } while (true);
                                finish();
                            }

                        });

                if (ThemeUtil.isUsingLightTheme(this)) {
                    builder.setIcon(DialogHelper.getIconResId(2));
                } else {
                    builder.setIcon(DialogHelper.getIconResId(0));
                }
                builder.show();

            } else {
                finish();
            }
        } else if (cancelButton == v) {
            finish();
        } else {
            // A row click warns only when that checkbox has just been unchecked and its provider
            // has at least one placed widget. The dialog only dismisses and leaves the checkbox
            // unchecked.
            Iterator iterator = rows.iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                ProviderRow row = (ProviderRow)iterator.next();
                if (v.getId() == row.checkBox.getId() && row.widgetCount > 0 && !row.checkBox.isChecked()) {

                    AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
                    builder.setTitle(getResources().getString(R.string.widget_memo_disable_warning_title));
                    builder.setMessage(String.format(getResources().getString(R.string.widget_memo_disable_warning_message),
                            row.widgetCount));
                    builder.setPositiveButton(getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }

                            });

                    int iconId = DialogHelper.getIconResId(0);
                    if (ThemeUtil.isUsingLightTheme(this)) {
                        iconId = DialogHelper.getIconResId(2);
                    }
                    builder.setIcon(iconId);
                    builder.show();
                }
            } while (true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_memo_preference_act);
        setTitle(getString(R.string.widget_memo_preference));
        getSupportActionBar().setIcon(R.drawable.ic_note_96);
        __buildUp();
    }

    /**
     * State 0 is the default, manifest-driven state; in that case the provider counts as enabled
     * if any installed provider's description text contains this class name. An explicit state
     * counts as enabled only when it equals 1.
     */
    public boolean isProviderEnabled(ComponentName componentName)
    {
        List appWidgetInfoList = AppWidgetManager.getInstance(getApplicationContext()).getInstalledProviders();
        int enabledState = packageManager.getComponentEnabledSetting(componentName);
        if (enabledState == 0) {
            Iterator appWidgetInfoListIterator = appWidgetInfoList.iterator();
            do {
                if (appWidgetInfoListIterator.hasNext()) {
                    AppWidgetProviderInfo appWidgetProviderInfo = (AppWidgetProviderInfo)appWidgetInfoListIterator
                            .next();
                    if (!appWidgetProviderInfo.toString().contains(componentName.getClassName())) {
                        continue;
                    }
                    return true;
                } else {
                    return false;
                }
            } while (true);
        } else {
            return enabledState == 1;
        }
    }

    /**
     * Number of widget instances currently placed for this provider; zero when none are placed.
     */
    public int countWidgetIds(ComponentName componentName)
    {
        return AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(componentName).length;
    }

    /**
     * Snapshot of one provider taken at construction; later system changes are not reflected until
     * the activity is rebuilt.
     */
    class ProviderRow
    {
        AppCompatCheckBox checkBox;

        Class providerClass;

        ComponentName componentName;

        boolean wasEnabled;

        int widgetCount;

        String label;

        public ProviderRow(Class componentName, MemoWidgetPreferenceAct memoWidgetPreferenceAct, String s)
        {
            widgetCount = 0;
            providerClass = componentName;
            this.componentName = new ComponentName(getApplicationContext(), providerClass);
            label = s;
            // Both queries run on the outer activity, whose packageManager must already be set.
            wasEnabled = memoWidgetPreferenceAct.isProviderEnabled(this.componentName);
            widgetCount = memoWidgetPreferenceAct.countWidgetIds(this.componentName);
            setupCheckBox(memoWidgetPreferenceAct);
        }

        private void setupCheckBox(MemoWidgetPreferenceAct memoWidgetPreferenceAct)
        {
            checkBox = new AppCompatCheckBox(memoWidgetPreferenceAct);
            checkBox.setText(label);
            checkBox.setOnClickListener(memoWidgetPreferenceAct);
            // The id lets onClick match a clicked view back to this row.
            int id = ++memoWidgetPreferenceAct.nextCheckBoxId;
            checkBox.setId(id);
            checkBox.setChecked(wasEnabled);
        }
    }
}
