/*
 * Fills each list row with a stored measurement from the cursor: the x and y values with their
 * units, a formatted date and a delete button. bindView reads the row by column name, and each
 * delete button keeps its own row id. A click removes that row from the Measurements table and
 * then calls the registered RecordChangeListener, which is the only signal that the data changed,
 * because the adapter never requeries its cursor itself.
 */
package tools.ruler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import cl.MeasurementDatabaseHelper;
import cl.RecordChangeListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

public class MeasurementCursorAdapter extends CursorAdapter {
  private LayoutInflater inflater;
  private RecordChangeListener listener;

  public MeasurementCursorAdapter(Context context, Cursor c) {
    // Automatic requery is off, so new data reaches the list only through a new cursor.
    super(context, c, false);
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView xText = (TextView)view.findViewById(R.id.drawer_list_item_x);
    TextView xUnitsText = (TextView)view.findViewById(R.id.drawer_list_item_x_units);
    TextView yText = (TextView)view.findViewById(R.id.drawer_list_item_y);
    TextView yUnitsText = (TextView)view.findViewById(R.id.drawer_list_item_y_units);
    TextView dateText = (TextView)view.findViewById(R.id.drawer_list_item_date);
    ImageView deleteButton = (ImageView)view.findViewById(R.id.drawer_list_delete_item_button);

    // Millimetres show one decimal place and every other unit shows two; the output uses the
    // default locale's number symbols.
    NumberFormat nf = new DecimalFormat("###0.00");
    String units = cursor.getString(cursor.getColumnIndex("units"));
    if (units.equals("mm"))
      nf = new DecimalFormat("###0.0");

    float xValue = 0f;
    try {
      String xValueText = cursor.getString(cursor.getColumnIndex("x"));
      // A comma is accepted as the decimal separator, so "12,5" in cm shows as 12.50; text that
      // still fails to parse shows as zero.
      xValueText = xValueText.replace(',', '.');
      xValue = Float.parseFloat(xValueText);
    } catch (NumberFormatException e) { }
    xText.setText(nf.format(xValue));
    xUnitsText.setText(" " + cursor.getString(cursor.getColumnIndex("units")));

    float yValue = 0f;
    try {
      String yValueText = cursor.getString(cursor.getColumnIndex("y"));
      yValueText = yValueText.replace(',', '.');
      yValue = Float.parseFloat(yValueText);
    } catch (NumberFormatException e) { }
    yText.setText(nf.format(yValue));
    yUnitsText.setText(" " + cursor.getString(cursor.getColumnIndex("units")));

    String dateString = cursor.getString(cursor.getColumnIndex("date"));
    Time t = new Time();
    // The stored date string is parsed into a Time and turned into epoch milliseconds before
    // formatting.
    t.parse(dateString);
    long when = t.toMillis(false);
    String formatted = DateUtils.formatDateTime(context, when, 98323);
    // Only the first character is upper-cased, and the length check keeps an empty result away
    // from substring.
    if (formatted.length() >= 1)
      formatted = formatted.substring(0, 1).toUpperCase() + formatted.substring(1);
    dateText.setText(formatted);

    // The row id is copied out now because the cursor will point at other rows by the time the
    // button is clicked.
    deleteButton.setOnClickListener(new DeleteClickListener(cursor.getString(cursor.getColumnIndex("_id")), context));
  }

  /**
   * Must be set before any delete is clicked, since onClick calls the listener with no null check.
   */
  public void setRecordListener(RecordChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    // Passing the parent with attachToRoot false gives the row its layout params without adding it
    // to the parent.
    return inflater.inflate(R.layout.ruler_drawer_list_item, parent, false);
  }

  class DeleteClickListener implements View.OnClickListener {
    final String recordId;
    final Context context;

    DeleteClickListener(String recordId, Context context) {
      this.recordId = recordId;
      this.context = context;
    }

    @Override
    public void onClick(View v) {
      LogUtil.d("DrawerListItem", "Delete record #" + recordId);

      MeasurementDatabaseHelper dbhelper = new MeasurementDatabaseHelper(context);
      SQLiteDatabase db = dbhelper.getWritableDatabase();
      // Removes only the row whose _id matches, passed as a bound argument, and closes the
      // database before the listener is told.
      db.delete("Measurements", "_id=?", new String[] { recordId });
      db.close();

      listener.reloadMeasurements();
    }
  }
}
