/*
 * Builds and shows a font choice dialog: a sample text field above a single-choice list of the
 * font names from a name-to-path map, sorted, with each row drawn in its own font file. The font
 * whose path equals currentFontPath is checked and scrolled to, found by a reverse lookup of the
 * map. Tapping a row closes the dialog and hands {name, path, sample text as edited} to the
 * callback; Cancel only closes it, without calling back.
 */
package fontpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import callback.ResultCallback;

import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.LogUtil;

/**
 * Lets the user choose one of the given fonts (name to file path, as FontScanner finds them) and
 * type a sample text. Each font is listed in its own typeface; a tap hands {name, path, sample
 * text} to the callback and closes the dialog.
 */
public class FontPicker {

    public void pick(Activity activity, String currentFontPath, String previewText, HashMap fonts,
            final ResultCallback<String[]> callback) {
        // A null map gives an empty list; sorting the names once fixes the position-to-name order
        // that getView and onItemClick both rely on.
        final HashMap<String, String> fontMap = fonts != null ? fonts : new HashMap<String, String>();
        final ArrayList<String> names = new ArrayList<String>(fontMap.keySet());
        Collections.sort(names);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText sampleEdit = new EditText(activity);
        sampleEdit.setText(previewText);
        layout.addView(sampleEdit);
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                try {
                    // The font file is loaded again each time a row is bound; a file that cannot
                    // be read falls back to the default typeface instead of breaking the list.
                    row.setTypeface(Typeface.createFromFile(fontMap.get(names.get(position))));
                } catch (Exception e) {
                    LogUtil.e(e);
                    row.setTypeface(Typeface.DEFAULT);
                }
                return row;
            }
        });
        // With no path given, or no map entry holding it, the index is -1 and nothing is checked;
        // if two names share the path, the one the map iterates first is taken.
        int current = currentFontPath != null ? names.indexOf(nameOfPath(fontMap, currentFontPath)) : -1;
        if (current >= 0) {
            list.setItemChecked(current, true);
            list.setSelection(current);
        }
        layout.addView(list);

        final AlertDialog dialog = new RoundCornerDialogBuilder(activity).setView(layout)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                    }
                }).show();
        // The listener dismisses the dialog, so it can only be attached once show() has returned
        // it.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = names.get(position);
                dialog.dismiss();
                // The sample text is read at tap time, so edits made in the field are included.
                callback.run(new String[]{name, fontMap.get(name), sampleEdit.getText().toString()});
            }
        });
    }

    /**
     * Linear scan over the map, null when no entry has this path; path must not be null, which
     * pick ensures.
     */
    private static String nameOfPath(HashMap<String, String> fonts, String path) {
        for (String name : fonts.keySet()) {
            if (path.equals(fonts.get(name))) {
                return name;
            }
        }
        return null;
    }
}
