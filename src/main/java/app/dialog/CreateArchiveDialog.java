/*
 * Builds and shows a dialog for creating an archive, then hands the user's choices to a callback
 * as a String[8], or as null on cancel. The dialog collects a name, a charset, an archive type, a
 * compression level, a split size, a password and a background flag. A type-spinner listener
 * shows, hides and reconfigures the zip, jar and 7z fields as the user switches types. Checkbox
 * listeners enable the split and password inputs only while their boxes are ticked. The OK handler
 * converts the chosen values into strings and writes the type, charset, compression level and
 * show-password choice back into AppSettings and preferences.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.util.ArrayList;

import callback.ResultCallback;

import filter.AsciiInputFilter;

import prefs.PrefUtil;

import settings.AppSettings;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

public abstract class CreateArchiveDialog {

    /**
     * Convenience entry point that turns on every optional section: archive type, split, password,
     * background and show-password. The final choice still depends on
     * AppSettings.supportArchiveType.
     */
    public static void show2(final Context context, final File srcFile, String title, String explx, String default_val, String explainx, String hint_str, ArrayList<String> items, String current, String archiveType, final int compressLevel, boolean backgroundChecked, final ResultCallback callback) {
        showWithOptions(context, srcFile, title, explx, default_val, explainx, hint_str, items, current, archiveType, compressLevel, backgroundChecked, true, true, true, true, true, callback);
    }

    /**
     * Displays archive dialog with specific options.
     *
     * @param context GUI context
     * @param title dialog title
     * @param default_val initial input text
     * @param items charset list
     * @param callback receives the chosen options as a String[8], or null when cancelled
     */
    public static void showWithOptions(final Context context, final File srcFile, String title, String explx, String default_val, String explainx, String hint_str, final ArrayList<String> items, String current, String archiveType, final int compressLevel, boolean backgroundChecked, boolean showArchiveType, boolean showSplit, boolean showPassword, boolean showBackgroundOption, boolean showShowPasswordOption, final ResultCallback callback) {
        ViewGroup ll = (ViewGroup) ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.createzip_dialog, null, false);

        AlertDialog.Builder dlgBuilder = new RoundCornerDialogBuilder(context);
        dlgBuilder.setTitle(title);

        TextView explain = (TextView) ll.findViewById(R.id.explainTv);
        final AppCompatEditText et = (AppCompatEditText) ll.findViewById(R.id.inputEt);
        final TextView extTv = (TextView) ll.findViewById(R.id.archiveExt);
        TextView explainx_tv = (TextView) ll.findViewById(R.id.subexplainTv);
        TextView charset_tv = (TextView) ll.findViewById(R.id.listTv);
        final TextView charsetLabelTv = (TextView) ll.findViewById(R.id.charsetTv);
        final TextView compressLvTv = (TextView) ll.findViewById(R.id.compressLevelTv);
        final Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);
        final CheckBox splitArchiveChk = (CheckBox) ll.findViewById(R.id.splitArchiveChk);
        final ViewGroup splitSizeLayout = (ViewGroup) ll.findViewById(R.id.splitArchiveSizeLayout);
        final AppCompatEditText sizeEt = (AppCompatEditText) ll.findViewById(R.id.sizeEt);
        final Spinner sizeUnitSpn = (Spinner) ll.findViewById(R.id.sizeUnitSpn);
        final ViewGroup passwordLayout = (ViewGroup) ll.findViewById(R.id.passwordLayout);
        final CheckBox passwordChk = (CheckBox) ll.findViewById(R.id.passwordChk);
        final AppCompatEditText passwordEt = (AppCompatEditText) ll.findViewById(R.id.passwordEt);
        final Spinner typeSpinner = (Spinner) ll.findViewById(R.id.typeSpinner);
        final Spinner compressLvSpn = (Spinner) ll.findViewById(R.id.compressLevelSpn);
        final CheckBox backGroundChkbx = (CheckBox) ll.findViewById(R.id.backGroundChkbx);
        final CheckBox showPasswordChkbx = (CheckBox) ll.findViewById(R.id.showPasswordChkbx);

        explain.setText(explx);
        explainx_tv.setText(explainx);
        charset_tv.setText(hint_str);

        //items 항목을 스피너에 설정 시작
        final ArrayList<String> typeSpinnerItems = new ArrayList<String>();
        // The adapter is built over a copy of items and feeds the charset spinner (spinner), not
        // typeSpinner.
        final ArrayAdapter<String> typeSpinnerAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, typeSpinnerItems);
        typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinnerItems.addAll(items);
        spinner.setAdapter(typeSpinnerAdapter);

        // Selects the first charset entry whose text contains current, for example "UTF-8" matches
        // an item such as "Unicode (UTF-8)". If nothing matches, the first item stays selected.
        int s = items.size();
        int selection = 0;
        for (int i = 0; i < s; i++) {
            if (items.get(i).contains(current)) {
                selection = i;
                break;
            }
        }
        spinner.setSelection(selection);
        //items 항목을 스피너에 설정 종료

        if (default_val != null) {
            et.setText(default_val);
            // Selecting the whole default name lets the user replace it by typing.
            et.setSelection(0, default_val.length());
        }

        compressLvSpn.setPrompt(context.getString(R.string.compress_level));
        // Zip and 7z use different level lists. Both adapters are created up front so the type
        // listener can swap between them without reloading.
        ArrayAdapter<CharSequence> zipCompressLevelAdapter = ArrayAdapter.createFromResource(context, R.array.compress_level, R.layout.spinner_item_multiline);
        ArrayAdapter<CharSequence> _7zCompressLevelAdapter = ArrayAdapter.createFromResource(context, R.array.sevenzip_compress_level, R.layout.spinner_item_multiline);
        zipCompressLevelAdapter.setDropDownViewResource(R.layout.spinner_item_multiline);
        _7zCompressLevelAdapter.setDropDownViewResource(R.layout.spinner_item_multiline);
        compressLvSpn.setAdapter(zipCompressLevelAdapter);
        compressLvSpn.setSelection(compressLevel + 1);

        ArrayAdapter<CharSequence> sizeUnitAdapter = ArrayAdapter.createFromResource(context, R.array.split_archive_unit, android.R.layout.simple_spinner_item);
        sizeUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeUnitSpn.setAdapter(sizeUnitAdapter);

        if (!AppSettings.supportArchiveType) {
            showArchiveType = false;
        }

        if (showArchiveType) {
            ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(context, R.array.archive_type, android.R.layout.simple_spinner_item);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(aa);

            int default_type_position = 0;
            // Finds the type entry matching archiveType, ignoring case. If there is no match, the
            // spinner stays on position 0.
            for (int i = 0; i < aa.getCount(); i++) {
                String type = (String) aa.getItem(i);
                if (type.equalsIgnoreCase(archiveType)) {
                    default_type_position = i;
                    break;
                }
            }
            typeSpinner.setSelection(default_type_position);

            typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Reads the type from the adapter at the given position rather than from
                        // the spinner's current selection. The whole handler is wrapped so that
                        // any failure is only logged.
                        String selectedType = (String) typeSpinner.getAdapter().getItem(position);
                        // Zip and fast-zip share one layout: charset visible, zip levels, an
                        // ASCII-only password filter and the split option. The password text is
                        // cleared on every type change so text typed under another type's rules is
                        // not carried over.
                        if (selectedType.equalsIgnoreCase("zip") || selectedType.equalsIgnoreCase("fast-zip")) {
                            extTv.setText(".zip");
                            spinner.setVisibility(View.VISIBLE);
                            charsetLabelTv.setVisibility(View.VISIBLE);
                            compressLvTv.setVisibility(View.VISIBLE);
                            compressLvSpn.setVisibility(View.VISIBLE);
                            compressLvSpn.setAdapter(zipCompressLevelAdapter);
                            compressLvSpn.setSelection(compressLevel + 1);
                            passwordEt.setText("");
                            passwordEt.setFilters(new InputFilter[]{new AsciiInputFilter()});
                            passwordEt.setVisibility(View.VISIBLE);

                            // Split is unchecked on every switch to a zip variant, and disabled
                            // outright for fast-zip. Because the checkbox is changed here without
                            // a click, the split-size fields are left in whatever enabled state
                            // they already had.
                            if (selectedType.equalsIgnoreCase("fast-zip")) {
                                splitArchiveChk.setChecked(false);
                                splitArchiveChk.setEnabled(false);
                            } else {
                                splitArchiveChk.setChecked(false);
                                splitArchiveChk.setEnabled(true);
                            }

                            if (showSplit) {
                                splitArchiveChk.setVisibility(View.VISIBLE);
                                splitSizeLayout.setVisibility(View.VISIBLE);
                            }
                            if (showShowPasswordOption) {
                                passwordLayout.setVisibility(View.VISIBLE);
                                showPasswordChkbx.setVisibility(View.VISIBLE);
                            }
                        } else if (selectedType.equalsIgnoreCase("jar")) {
                            extTv.setText(".jar");
                            spinner.setVisibility(View.GONE);
                            charsetLabelTv.setVisibility(View.GONE);
                            compressLvTv.setVisibility(View.GONE);
                            compressLvSpn.setVisibility(View.GONE);
                            passwordEt.setText("");
                            passwordEt.setFilters(new InputFilter[0]);
                            passwordEt.setVisibility(View.GONE);
                            splitArchiveChk.setVisibility(View.GONE);
                            splitSizeLayout.setVisibility(View.GONE);
                            passwordLayout.setVisibility(View.GONE);
                            showPasswordChkbx.setVisibility(View.GONE);
                        } else {
                            // Any other type is treated as 7z. The 7z level list is used with
                            // position 2 preselected, and the caller's compressLevel does not
                            // apply here.
                            extTv.setText(".7z");
                            spinner.setVisibility(View.GONE);
                            charsetLabelTv.setVisibility(View.GONE);
                            compressLvTv.setVisibility(View.VISIBLE);
                            compressLvSpn.setVisibility(View.VISIBLE);
                            compressLvSpn.setAdapter(_7zCompressLevelAdapter);
                            compressLvSpn.setSelection(2);
                            splitArchiveChk.setEnabled(true);
                            passwordEt.setText("");
                            passwordEt.setFilters(new InputFilter[0]);
                            passwordEt.setVisibility(View.VISIBLE);
                            if (showSplit) {
                                splitArchiveChk.setVisibility(View.VISIBLE);
                                splitSizeLayout.setVisibility(View.VISIBLE);
                            }
                            if (showShowPasswordOption) {
                                passwordLayout.setVisibility(View.VISIBLE);
                                showPasswordChkbx.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            // Sets the extension and password filter for the initial type directly, matching the
            // listener's branches. For the initial value, only exact "zip" gets the ASCII filter,
            // not "fast-zip".
            if (archiveType.equalsIgnoreCase("zip")) {
                extTv.setText(".zip");
                passwordEt.setFilters(new InputFilter[]{new AsciiInputFilter()});
            } else if (archiveType.equalsIgnoreCase("jar")) {
                extTv.setText(".jar");
                passwordEt.setFilters(new InputFilter[0]);
                passwordEt.setVisibility(View.GONE);
            } else {
                extTv.setText(".7z");
                passwordEt.setFilters(new InputFilter[0]);
            }
            typeSpinner.setVisibility(View.VISIBLE);
        } else {
            //타입지정을 보여주지 않으려면 zip으로 설정한다.
            typeSpinner.setVisibility(View.GONE);
            // With the type spinner hidden, the password follows the zip rule of ASCII-only input.
            passwordEt.setFilters(new InputFilter[]{new AsciiInputFilter()});
        }
        if (showSplit) {
            splitArchiveChk.setVisibility(View.VISIBLE);
        } else {
            splitArchiveChk.setVisibility(View.GONE);
        }
        if (showBackgroundOption) {
            // When shown, background mode starts checked regardless of the backgroundChecked
            // argument.
            backGroundChkbx.setChecked(true);
            backGroundChkbx.setVisibility(View.VISIBLE);
        } else {
            backGroundChkbx.setVisibility(View.GONE);
        }
        if (showShowPasswordOption) {
            passwordLayout.setVisibility(View.VISIBLE);
            showPasswordChkbx.setVisibility(View.VISIBLE);
            // The global showPassword setting decides whether the password field starts as plain
            // text or masked.
            if (AppSettings.getInstance().showPassword) {
                showPasswordChkbx.setChecked(true);
                passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                showPasswordChkbx.setChecked(false);
                passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        } else {
            passwordLayout.setVisibility(View.GONE);
            showPasswordChkbx.setVisibility(View.GONE);
        }

        // The split-size and password inputs start disabled. Only the checkbox click listeners
        // below enable them, so they stay locked until the user ticks the matching box.
        sizeEt.setEnabled(false);
        sizeUnitSpn.setEnabled(false);
        sizeUnitSpn.setClickable(false);
        passwordEt.setEnabled(false);
        passwordEt.setPrivateImeOptions("defaultInputmode=english;");
        showPasswordChkbx.setEnabled(false);
        // Re-applies the saved show-password state, so the checkbox matches the setting even when
        // the show-password option is hidden.
        showPasswordChkbx.setChecked(AppSettings.getInstance().showPassword);
        final View.OnClickListener splitListener = new View.OnClickListener() {
            public void onClick(View v) {
                boolean isChecked = splitArchiveChk.isChecked();
                sizeEt.setEnabled(isChecked);
                sizeUnitSpn.setEnabled(isChecked);
                sizeUnitSpn.setClickable(isChecked);
            }
        };
        splitArchiveChk.setOnClickListener(splitListener);

        final boolean showArchiveTypeRef = showArchiveType;
        final View.OnClickListener passwordToggleListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Enabling the password box also re-applies the masking from the current global
                // setting and moves the cursor to the end, because changing the input type can
                // reset the cursor.
                boolean isChecked = passwordChk.isChecked();
                passwordEt.setEnabled(isChecked);
                showPasswordChkbx.setEnabled(isChecked);
                if (isChecked) {
                    if (AppSettings.getInstance().showPassword) {
                        showPasswordChkbx.setChecked(true);
                        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordEt.setSelection(passwordEt.getText().length());
                    } else {
                        showPasswordChkbx.setChecked(false);
                        passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordEt.setSelection(passwordEt.getText().length());
                    }
                    // The zip character-rule toast appears when the type spinner is hidden or set
                    // to exactly "zip". Other zip variants do not trigger it.
                    if (!showArchiveTypeRef || "zip".equalsIgnoreCase((String) typeSpinner.getSelectedItem())) {
                        ToastUtil.show(context, context.getString(R.string.msg_in_zip_permit_number_alphabet), Toast.LENGTH_SHORT);
                    }
                }
            }
        };
        passwordChk.setOnClickListener(passwordToggleListener);
        showPasswordChkbx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().showPassword = showPasswordChkbx.isChecked();
                if (AppSettings.getInstance().showPassword) {
                    passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
                    passwordEt.setSelection(passwordEt.getText().length());
                } else {
                    passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEt.setSelection(passwordEt.getText().length());
                }
            }
        });

        // Background mode can be chosen only when a BackgroundTaskHolder instance exists.
        if (BackgroundTaskHolder.getInstance() != null) {
            backGroundChkbx.setEnabled(true);
        } else {
            backGroundChkbx.setEnabled(false);
        }

        dlgBuilder.setView(ll);
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Result layout: [0] name, [1] charset, [2] password or "", [3] split size in
                    // bytes or "", [4] archive type, [5] compression level, [6] background flag,
                    // [7] always "false".
                    String[] results = new String[8];
                    results[0] = et.getText().toString();
                    //results[1]이 charset 값이다.
                    results[1] = ZipPreference.toCharset((String) spinner.getSelectedItem());
                    // The password is returned only while its checkbox is ticked, so typed text is
                    // dropped if the box is cleared.
                    results[2] = passwordChk.isChecked() ? passwordEt.getText().toString() : "";
                    //split size 계산 (KB/MB -> byte)
                    long splitSize = 0;
                    if (splitArchiveChk.isChecked()) {
                        try {
                            // Unit position 0 means KB and 1 means MB. For example, 2 with MB
                            // gives 2 * 1024 * 1024 = 2097152 bytes, and any other unit position
                            // leaves the size at 0. Text that does not parse is logged, and the
                            // size stays 0.
                            int splitSizeValue = Integer.parseInt(sizeEt.getText().toString().trim());
                            int unit = sizeUnitSpn.getSelectedItemPosition();
                            if (unit == 0) {
                                //KByte
                                splitSize = splitSizeValue * 1024L;
                            } else if (unit == 1) {
                                //MByte
                                splitSize = splitSizeValue * 1024L * 1024L;
                            }
                            // Sizes under 100 KB are refused. For example, 50 KB is 51200 bytes,
                            // which is below 102400, so a toast is shown and the handler returns
                            // after reporting a cancel to the callback.
                            if (splitSize > 0 && splitSize < 100 * 1024) {
                                ToastUtil.show(context, context.getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
                                callback.run(null);
                                return;
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                    // A zero size, whether from an unticked box, an unknown unit or a parse
                    // failure, is reported as an empty string, meaning no split.
                    results[3] = splitSize > 0 ? String.valueOf(splitSize) : "";
                    if (showArchiveTypeRef) {
                        results[4] = (String) typeSpinner.getSelectedItem();
                        AppSettings.getInstance().archiveType = results[4];
                        PrefUtil.putString(context, "pref_archive_type", AppSettings.getInstance().archiveType);
                    } else {
                        results[4] = AppSettings.getInstance().archiveType;
                    }

                    //selected archive type
                    if (AppSettings.getInstance().archiveType.equalsIgnoreCase("zip") || AppSettings.getInstance().archiveType.equalsIgnoreCase("fast-zip")) {
                        // The charset and zip level are persisted only for zip and fast-zip. The
                        // level is the spinner position minus one, for example position 6 gives
                        // level 5.
                        AppSettings.getInstance().zipCharset = results[1];
                        PrefUtil.getInstance().saveZipCharset(context, AppSettings.getInstance().zipCharset);

                        AppSettings.getInstance().zipCompressLevel = compressLvSpn.getSelectedItemPosition() - 1;
                        results[5] = String.valueOf(AppSettings.getInstance().zipCompressLevel);
                        PrefUtil.putString(context, "pref_compress_level_key", String.valueOf((AppSettings.getInstance().zipCompressLevel)));
                    } else {
                        try {
                            // The 7z level is looked up from a parallel values array at the
                            // spinner's position. Any failure, such as an out-of-range index or
                            // non-numeric text, falls back to "3".
                            int comressLevel = Integer.parseInt(context.getResources().getStringArray(R.array.sevenzip_compress_level_values)[compressLvSpn.getSelectedItemPosition()]);
                            AppSettings.getInstance().sevenZipCompressLevel = comressLevel;
                            results[5] = String.valueOf(comressLevel);
                        } catch (Exception e) {
                            LogUtil.e(e);
                            //fall back to level 3
                            results[5] = "3";
                        }
                    }
                    results[6] = String.valueOf(backGroundChkbx.isChecked());
                    results[7] = String.valueOf(false);

                    // Saves the show-password choice only when the user confirms.
                    PrefUtil.putBoolean(context, "pref_show_password_key", showPasswordChkbx.isChecked());
                    callback.run(results);
                } else {
                    // The negative button and the cancel listener both report null, so the
                    // callback sees a single cancel signal.
                    callback.run(null);
                }
            }
        };
        dlgBuilder.setPositiveButton(R.string.ok, ocl);
        dlgBuilder.setNegativeButton(R.string.cancel, ocl);
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.run(null);
            }
        });
        int dlgMessageIcon = DialogHelper.getIconResId(0);
        dlgBuilder.setIcon(ThemeUtil.isUsingLightTheme(context) ? DialogHelper.getIconResId(2) : dlgMessageIcon);
        AlertDialog dlg = dlgBuilder.create();
        dlg.show();
    }
}
