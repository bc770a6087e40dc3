/*
 * Shows one checkbox per home-screen to-do widget size and lets the user switch each widget
 * provider component on or off through the package manager. The views are built once, after the
 * activity exists, inside the layout inflated in onCreateView. Each size becomes a WidgetEntry
 * that records its starting enabled state and how many placed instances it has. The fragment
 * receives every click. Unchecking a size that has placed widgets shows a warning. Save compares
 * each checkbox with its starting state, asks for confirmation, then writes only the changed
 * components and closes the activity.
 */
package app.todo;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.todo.ToDoWidget1x1;
import org.test.flashtest.todo.ToDoWidget1x2;
import org.test.flashtest.todo.ToDoWidget1x3;
import org.test.flashtest.todo.ToDoWidget1x4;
import org.test.flashtest.todo.ToDoWidget2x1;
import org.test.flashtest.todo.ToDoWidget2x2;
import org.test.flashtest.todo.ToDoWidget2x3;
import org.test.flashtest.todo.ToDoWidget2x4;
import org.test.flashtest.todo.ToDoWidget3x1;
import org.test.flashtest.todo.ToDoWidget3x2;
import org.test.flashtest.todo.ToDoWidget3x3;
import org.test.flashtest.todo.ToDoWidget3x4;
import org.test.flashtest.todo.ToDoWidget4x1;
import org.test.flashtest.todo.ToDoWidget4x2;
import org.test.flashtest.todo.ToDoWidget4x3;
import org.test.flashtest.todo.ToDoWidget4x4;
import org.test.flashtest.util.ThemeUtil;

public class ToDoSizesConfigFragment extends Fragment implements View.OnClickListener {

    /**
     * Entries are kept in the order they were added, which is also the order of the checkboxes in
     * the list layout. onClick walks this list both to detect changes and to apply them.
     */
    private ArrayList<WidgetEntry> entries = new ArrayList<WidgetEntry>();

    private int position;
    private View rootView;
    private Button saveButton, cancelButton;

    /**
     * Static, so ids keep rising across every instance of this fragment in the process. Each
     * checkbox and the save button get a distinct id, which onClick uses to tell them apart.
     */
    private static int idCounter = 0;

    private PackageManager packageManager;

    /**
     * Inner class, so getActivity() in the constructor refers to the enclosing fragment, which
     * must already be attached to an activity.
     */
    class WidgetEntry {
        Class widgetClass;
        ComponentName componentName;
        String label;
        /**
         * Enabled state read when the entry was built. Comparing it with the checkbox is how
         * changes are detected.
         */
        boolean initialChecked;
        AppCompatCheckBox checkBox;
        /**
         * Number of widget instances currently placed for this provider. A value above zero
         * triggers the warning when its box is unchecked.
         */
        int widgetCount = 0;

        public WidgetEntry(Class widgetClass, ToDoSizesConfigFragment fragment, int labelId) {
            this.widgetClass = widgetClass;
            componentName = new ComponentName(getActivity().getApplicationContext(), this.widgetClass);
            label = fragment.getResources().getString(labelId);
            // The state lookup goes through the fragment's packageManager, so initViews must set
            // that field before the first entry is created.
            initialChecked = fragment.isWidgetEnabled(componentName);
            widgetCount = fragment.getWidgetCount(componentName);
            setupCheckBox(fragment, labelId);
        }

        private void setupCheckBox(ToDoSizesConfigFragment fragment, int labelId) {
            checkBox = new AppCompatCheckBox(fragment.getActivity());
            checkBox.setText(label);
            checkBox.setOnClickListener(fragment);
            // Prefix increment: in a fresh process the first checkbox gets id 1, and later ones
            // count up from there.
            checkBox.setId(++idCounter);
            checkBox.setChecked(initialChecked);
        }
    }

    /**
     * Guards initViews so the checkboxes are added only once per inflated layout, even if
     * onActivityCreated runs again.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private void initViews(View view) {
        // Must be assigned first, because every addWidgetEntry call below queries the enabled
        // state through it.
        packageManager = getActivity().getPackageManager();

        LinearLayout widgetListLayout = (LinearLayout) view.findViewById(R.id.widgetListLayout);
        addWidgetEntry(widgetListLayout, ToDoWidget1x1.class, R.string.todo_app_name_1x1);
        addWidgetEntry(widgetListLayout, ToDoWidget1x2.class, R.string.todo_app_name_1x2);
        addWidgetEntry(widgetListLayout, ToDoWidget1x3.class, R.string.todo_app_name_1x3);
        addWidgetEntry(widgetListLayout, ToDoWidget1x4.class, R.string.todo_app_name_1x4);
        addWidgetEntry(widgetListLayout, ToDoWidget2x1.class, R.string.todo_app_name_2x1);
        addWidgetEntry(widgetListLayout, ToDoWidget2x2.class, R.string.todo_app_name_2x2);
        addWidgetEntry(widgetListLayout, ToDoWidget2x3.class, R.string.todo_app_name_2x3);
        addWidgetEntry(widgetListLayout, ToDoWidget2x4.class, R.string.todo_app_name_2x4);
        addWidgetEntry(widgetListLayout, ToDoWidget3x1.class, R.string.todo_app_name_3x1);
        addWidgetEntry(widgetListLayout, ToDoWidget3x2.class, R.string.todo_app_name_3x2);
        addWidgetEntry(widgetListLayout, ToDoWidget3x3.class, R.string.todo_app_name_3x3);
        addWidgetEntry(widgetListLayout, ToDoWidget3x4.class, R.string.todo_app_name_3x4);
        addWidgetEntry(widgetListLayout, ToDoWidget4x1.class, R.string.todo_app_name_4x1);
        addWidgetEntry(widgetListLayout, ToDoWidget4x2.class, R.string.todo_app_name_4x2);
        addWidgetEntry(widgetListLayout, ToDoWidget4x3.class, R.string.todo_app_name_4x3);
        addWidgetEntry(widgetListLayout, ToDoWidget4x4.class, R.string.todo_app_name_4x4);

        saveButton = (Button) view.findViewById(R.id.config_save_button);
        saveButton.setOnClickListener(this);
        // The save button's id is replaced with the next counter value after all sixteen
        // checkboxes, so it cannot clash with any of them. onClick relies on this to separate save
        // clicks from checkbox clicks.
        saveButton.setId(++idCounter);

        cancelButton = (Button) view.findViewById(R.id.config_cancel_button);
        // Cancel closes the activity without touching any component state.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void addWidgetEntry(LinearLayout layout, Class widgetClass, int labelId) {
        WidgetEntry item = new WidgetEntry(widgetClass, this, labelId);
        layout.addView(item.checkBox);
        entries.add(item);
    }

    /**
     * The position travels in the arguments bundle, so it is still readable in onCreate after the
     * framework recreates the fragment.
     */
    public static ToDoSizesConfigFragment newInstance(int position) {
        ToDoSizesConfigFragment f = new ToDoSizesConfigFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are wired here rather than in onCreateView because WidgetEntry needs getActivity()
        // and the package manager.
        if (!initialized.get()) {
            initialized.set(true);
            initViews(rootView);
        }
    }

    @Override
    public void onClick(View v) {
        // If no checkbox differs from its starting state, Save simply finishes. Otherwise the
        // confirmation dialog decides whether anything is written.
        if (v.getId() == saveButton.getId()) {
            boolean changed = false;
            for (WidgetEntry entry : entries) {
                if (entry.initialChecked != entry.checkBox.isChecked()) {
                    changed = true;
                }
            }
            if (changed) {
                AlertDialog.Builder builder = new RoundCornerDialogBuilder(getActivity());
                builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                builder.setMessage(getResources().getString(R.string.todo_config_save_warning_message));
                builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog can still be confirmed while the activity is closing. In that
                        // case nothing is changed.
                        if (getActivity().isFinishing()) {
                            return;
                        }
                        // Only entries whose checkbox differs from the starting state are written,
                        // so an untouched component in the default state stays in the default
                        // state.
                        for (WidgetEntry entry : entries) {
                            if (entry.initialChecked != entry.checkBox.isChecked()) {
                                int mode;
                                if (entry.checkBox.isChecked()) {
                                    mode = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                                } else {
                                    mode = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                                }
                                setWidgetEnabled(entry.componentName, mode);
                            }
                        }
                        getActivity().finish();
                    }
                });
                if (ThemeUtil.isUsingLightTheme(getActivity())) {
                    // Icon index 2 is used with the light theme and 0 otherwise, the same choice
                    // made in the checkbox warning below.
                    builder.setIcon(DialogHelper.getIconResId(2));
                } else {
                    builder.setIcon(DialogHelper.getIconResId(0));
                }
                builder.show();
            } else {
                getActivity().finish();
            }
        } else {
            // Any other click comes from a checkbox. The warning appears only when the clicked box
            // has just been unchecked and that size has placed widgets. The box stays unchecked,
            // because the dialog only informs.
            for (WidgetEntry entry : entries) {
                if (v.getId() == entry.checkBox.getId() && entry.widgetCount > 0 && !entry.checkBox.isChecked()) {
                    AlertDialog.Builder builder = new RoundCornerDialogBuilder(getActivity());
                    builder.setTitle(getResources().getString(R.string.todo_config_disable_warning_title));
                    // The plural message is chosen for two or more widgets, and [num] is replaced
                    // by the count. Three placed widgets therefore give the plural text with 3 in
                    // place of [num].
                    int resId = entry.widgetCount > 1 ? R.string.todo_config_disable_warning_message_plural : R.string.todo_config_disable_warning_message_single;
                    String msg = getResources().getString(resId).replace("[num]", entry.widgetCount + "");
                    builder.setMessage(msg);
                    builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    int resIcon = DialogHelper.getIconResId(0);
                    if (ThemeUtil.isUsingLightTheme(getActivity())) {
                        resIcon = DialogHelper.getIconResId(2);
                    }
                    builder.setIcon(resIcon);
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        entries.clear();
        initialized.set(false);
        rootView = inflater.inflate(R.layout.todo_sizes_configuration, container, false);
        return rootView;
    }

    /**
     * An explicit enabled or disabled setting is returned directly. In the default state, the
     * component counts as on when the text form of any installed widget provider contains its
     * class name. Any other value counts as off.
     */
    public boolean isWidgetEnabled(ComponentName componentName) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
        List<AppWidgetProviderInfo> appWidgets = manager.getInstalledProviders();
        int result = packageManager.getComponentEnabledSetting(componentName);
        switch (result) {
        case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            for (AppWidgetProviderInfo awpi : appWidgets) {
                boolean found = awpi.toString().contains(componentName.getClassName());
                if (found) {
                    return true;
                }
            }
            return false;
        case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            return false;
        case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            return true;
        default:
            return false;
        }
    }

    public int getWidgetCount(ComponentName componentName) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getActivity().getApplicationContext());
        // Each id is one placed instance of this provider, so the array length is the instance
        // count. Zero means the size is not on any home screen.
        int[] ids = manager.getAppWidgetIds(componentName);
        return ids.length;
    }

    public void setWidgetEnabled(ComponentName componentName, int mode) {
        // DONT_KILL_APP keeps the running app process alive while the component state changes.
        packageManager.setComponentEnabledSetting(componentName, mode, PackageManager.DONT_KILL_APP);
    }
}
