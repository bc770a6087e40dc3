/*
 * Lets the user calibrate screen density against on-screen ruler ticks and stores the result.
 * onCreate reads the unit type and starting density from the launching intent and passes both to
 * the tick view. It then fills in instructions naming how many ticks to match. saveDensity later
 * reads the adjusted density back from that same view and writes it to the shared ruler
 * preferences, while exitWithoutChange only closes the screen.
 */
package tools.ruler;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

public class CalibrateActivity extends MyAppCompatActivity {

    /**
     * the log tag string
     */
    private final String logTag = "CalibrateActivity";

    /**
     * conditional option: cancel button clicked<br>
     * exit without changing density
     *
     * @param view clicked view
     */
    public void exitWithoutChange(View view) {
        // No preference is written, so the previously stored density stays in effect.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ruler_activity_calibrate);

        // Set the ticks view to match whatever units the caller is using
        RulerCalibrateView ticks = findViewById(R.id.calibrate_ticks);
        String unitType = getIntent().getStringExtra("ruler.app.mainactivity.EXTRA_UNITS");

        // Millimeters are calibrated as centimeters
        if (unitType.equals("mm")) {
            // The tick view is then set up for centimetres, so millimetre callers see centimetre
            // ticks and centimetre instructions.
            unitType = "cm";
        }
        ticks.setUnits(unitType);
        // When the intent carries no density extra, 320 is used.
        ticks.setUserDensity(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320));
        LogUtil.d(logTag, "Received intent with user density = " +
                Float.toString(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320)));

        // Set the instructions view to match the correct type of units
        TextView instructions = findViewById(R.id.calibrate_instructions_textview);
        // Only "cm", "in" and "in-frac" get instructions; any other unit leaves the text view as
        // the layout defined it.
        if (unitType.equals("cm")) {
            instructions.setText(getString(R.string.calibrate_instructions,
                    ticks.getNumTicksCentimeters(), getString(R.string.centimeters)));
        } else if (unitType.equals("in") ||
                unitType.equals("in-frac")) {
            instructions.setText(getString(R.string.calibrate_instructions,
                    ticks.getNumTicksInches(), getString(R.string.inches)));
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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

        // Reads the density the user settled on from the same tick view that onCreate configured.
        float density = ((RulerCalibrateView) findViewById(R.id.calibrate_ticks)).getUserSetDensity();

        // The value goes into the private ruler preferences file under the density key; apply
        // writes it asynchronously, so finishing right after does not wait on the disk write.
        this.getSharedPreferences(getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE).edit().putFloat(
                getString(R.string.ruler_prefs_density), density).apply();

        finish();
    }

}
