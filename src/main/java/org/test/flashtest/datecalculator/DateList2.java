/*
 * Reads every row of the EventStore through its cursor into one display string each and shows them
 * in a plain list. The empty view appears when the store has no rows.
 */
package org.test.flashtest.datecalculator;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

import java.util.ArrayList;

import dateutil.EventStore;

/**
 * The events saved from the date calculator, oldest first: the name, then "start ~ end" and the
 * day count.
 */
public class DateList2 extends MyAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datecalc_list);
        ArrayList<String> rows = new ArrayList<String>();
        EventStore store = new EventStore(getApplicationContext());
        Cursor c = store.queryAll();
        try {
            while (c.moveToNext()) {
                // Reads columns 1 to 4 by index, leaving column 0 unused: the name, a line break,
                // the start and end joined by " ~ ", then three spaces and the count.
                rows.add(c.getString(1) + "\n" + c.getString(2) + " ~ " + c.getString(3) + "   " + c.getString(4));
            }
        } finally {
            // In finally, so the cursor is closed even when reading a row throws.
            c.close();
        }
        ListView list = findViewById(R.id.eventList);
        // The list swaps in this view whenever the adapter has no rows.
        list.setEmptyView(findViewById(R.id.eventEmptyTv));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
