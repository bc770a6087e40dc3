/*
 * Calibrates screen density against the long or short side of a credit card. onCreate hands the
 * starting density from the intent to CalibrateCreditCardView and fills a two-entry spinner. Each
 * spinner selection tells the view which side length in inches to match. saveDensity reads the
 * view's resulting density into the ruler preferences before closing.
 */
package tools.ruler;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

public class CalibrateCreditCardActivity extends MyAppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * the log tag string
     */
    private final String logTag = "CalibrateCardActivity";

    /**
     * Its positions are fixed by the order of the adds in onCreate: 0 is the long side and 1 the
     * short side.
     */
    Spinner sideSpinner;

    /**
     * conditional option: cancel button clicked<br>
     * exit without changing density
     *
     * @param view clicked view
     */
    public void exitWithoutChange(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruler_activity_calibrate_card);

        CalibrateCreditCardView ticks = (CalibrateCreditCardView) findViewById(R.id.calibrate_card_view);
        // Defaults to 320 when the launching intent has no density extra.
        ticks.setUserDensity(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320));
	    LogUtil.d(logTag, "Received intent with user density = " +
			    Float.toString(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320)));

        sideSpinner = (Spinner) findViewById(R.id.card_side_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item);
        adapter.add(getString(R.string.calibration_card_side_long));
        adapter.add(getString(R.string.calibration_card_side_short));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sideSpinner.setAdapter(adapter);
        // The listener is attached after the adapter, so the spinner's initial selection of
        // position 0 reaches onItemSelected and sets the long side.
        sideSpinner.setOnItemSelectedListener(this);
    }

	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		LogUtil.d(logTag, "New side selected: " + sideSpinner.getItemAtPosition(position).toString());
        CalibrateCreditCardView card = (CalibrateCreditCardView) findViewById(R.id.calibrate_card_view);
        // card side lengths in inches
        if (position == 0) {
            card.setCardSideSize(3.37f);
        } else {
            card.setCardSideSize(2.125f);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * conditional option: OK button clicked<br>
     * save changed density
     *
     * @param view clicked view
     */
    public void saveDensity(View view) {

        // Reads the density the user adjusted in the card view; it goes to the same preferences
        // file and key as the other calibration screens use, so the last saved calibration wins.
        float density = ((CalibrateCreditCardView) findViewById(R.id.calibrate_card_view)).getUserSetDensity();

        this.getSharedPreferences(getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE).edit().putFloat(
                getString(R.string.ruler_prefs_density), density).apply();

        finish();
    }

}
