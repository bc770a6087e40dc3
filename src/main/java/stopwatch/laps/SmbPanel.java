package stopwatch.laps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import timeformat.TimeFormatter;

/**
 * The stopwatch's lap list: for each group of LapStore (one stopwatch session) a header row with
 * the group's label, then its laps, newest first and numbered. A long press on a header removes
 * that group.
 */
public class SmbPanel extends ListView {

    private final ArrayList<String> rows = new ArrayList<>();
    /** For each row, the index of the group its header starts, or -1 for a lap row. */
    private final ArrayList<Integer> headerGroups = new ArrayList<>();
    private final ArrayAdapter<String> adapter;

    public SmbPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows);
        setAdapter(adapter);
        setOnItemLongClickListener((parent, view, position, id) -> {
            int group = headerGroups.get(position);
            if (group < 0) {
                return false;
            }
            ArrayList<Integer> selected = new ArrayList<>();
            selected.add(group);
            LapStore.getInstance().removeLaps(selected, this);
            return true;
        });
    }

    public void refresh() {
        rows.clear();
        headerGroups.clear();
        ArrayList groups = LapStore.getInstance().getLapGroups();
        for (int g = 0; g < groups.size(); g++) {
            LapGroup group = (LapGroup) groups.get(g);
            rows.add(group.getLabel());
            headerGroups.add(g);
            ArrayList times = group.getTimes();
            for (int i = 0; i < times.size(); i++) {
                rows.add((times.size() - i) + ".   " + TimeFormatter.format((Double) times.get(i)));
                headerGroups.add(-1);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
