/*
 * Builds the tool id list as the saved ids in their saved order followed by every other feature id
 * from DrawerItemBuilder.FEATURES. Their titles are shown as a multiple-choice list with the saved
 * ones checked. OK writes the checked ids back in list order and sets RESULT_OK only when the
 * result differs from what was saved; Cancel and an unchanged list finish without a result.
 */
package tools;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import he.DrawerDataLoader;
import startpage.DrawerItemBuilder;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * Edits the start page's tool list: every tool with a check box, the kept ones first in their
 * order. OK saves the checked tools and answers RESULT_OK when the list changed; Cancel leaves it.
 */
public class AccessoryEditActivity extends MyAppCompatActivity {
    private final List<Integer> featureIds = new ArrayList<Integer>();
    private List<Integer> savedIds;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessory_edit);
        savedIds = DrawerDataLoader.loadIds(this);
        featureIds.addAll(savedIds);
        for (int[] feature : DrawerItemBuilder.FEATURES) {
            // Ids already taken from the saved list are skipped, so each feature appears once and
            // kept tools hold their saved positions.
            if (!featureIds.contains(feature[0])) {
                featureIds.add(feature[0]);
            }
        }
        List<String> titles = new ArrayList<String>();
        for (int id : featureIds) {
            titles.add(getString(DrawerItemBuilder.titleOf(id)));
        }
        listView = (ListView) findViewById(R.id.toolListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));
        // List positions match featureIds indexes, because the titles were built in that same
        // order.
        for (int i = 0; i < featureIds.size(); i++) {
            listView.setItemChecked(i, savedIds.contains(featureIds.get(i)));
        }
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void save() {
        List<Integer> ids = new ArrayList<Integer>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < featureIds.size(); i++) {
            if (checked.get(i)) {
                ids.add(featureIds.get(i));
            }
        }
        // The comparison is order-sensitive: with saved [3, 1] and both still checked, ids is [3,
        // 1] and nothing is written.
        if (!ids.equals(savedIds)) {
            DrawerDataLoader.saveIds(this, ids);
            setResult(RESULT_OK);
        }
        finish();
    }
}
