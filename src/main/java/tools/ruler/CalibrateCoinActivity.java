/*
 * Lets the user pick a currency and a coin, draws a circle sized for that coin, and saves the
 * screen density that makes the circle match the real coin. onCreate loads a currency-to-coin map
 * from a raw XML resource, fills the currency spinner and wires the buttons. A currency selection
 * refills the coin spinner, and a coin selection pushes that coin's diameter into
 * CalibrateCoinView. Spinners show translated labels, so the selected keys are recovered by
 * translating each map key again and comparing. OK saves the view's density to preferences and
 * closes; cancel only closes.
 */
package tools.ruler;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import coinsinfo.CoinsInfoParser;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;

public class CalibrateCoinActivity extends MyAppCompatActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * the log tag string
     */
    private String logTag = "CalibrateCoinActivity";
	
	/**
	 * Maps each currency key to an ordered map of coin key to diameter in millimetres; the
	 * parser's insertion order sets the order of both spinners.
	 */
	private LinkedHashMap currencyCoins;

	private Spinner currencySpinner;
	private Spinner coinSpinner;

	private CalibrateCoinView coinView;

    /**
     * Returns the string resource named by the key, or the key itself if there is none
     */
    private String getProperTranslation(String res)
    {
        // getIdentifier returns 0 when no string resource has that name, so an untranslated key is
        // shown as it is.
        int resId = getResources().getIdentifier(res, "string", getPackageName());
        if (resId == 0)
        {
            return res;
        }
        return  getString(resId);
    }

	private void populateCoinSpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

		// Rebuilt from scratch on every currency change, so the coin list always belongs to the
		// currency currently selected.
		LinkedHashMap<String, Float> coins = (LinkedHashMap<String, Float>) currencyCoins.get(selectedCurrencyKey());
		for (Map.Entry<String, Float> entry : coins.entrySet()) {
			String res = getProperTranslation(entry.getKey());
			LogUtil.d(logTag, res);
			adapter.add(res);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		coinSpinner.setAdapter(adapter);
	}

	private void populateCurrencySpinner() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
		for (Map.Entry<String, LinkedHashMap<String, Float> > entry: (Set<Map.Entry<String, LinkedHashMap<String, Float> >>) currencyCoins.entrySet()) {
			String res = getProperTranslation(entry.getKey());
			LogUtil.d(logTag, res);
			adapter.add(res);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);

		// Set some reasonable default currencies
		String country = Locale.getDefault().getCountry();
		// The enum ordinal doubles as the spinner position, so this picks the intended currency
		// only while the parsed currencies come in the enum's order; other countries keep position
		// 0.
		if (Locale.KOREA.getCountry().equals(country)) {
			currencySpinner.setSelection(Currency.WON.ordinal());
		} else if (Locale.JAPAN.getCountry().equals(country)) {
			currencySpinner.setSelection(Currency.YEN.ordinal());
		} else if (Locale.UK.getCountry().equals(country)) {
			currencySpinner.setSelection(Currency.GBP.ordinal());
		} else if (Locale.CANADA.getCountry().equals(country)) {
			currencySpinner.setSelection(Currency.CAD.ordinal());
		} else if ("AU".equals(country)) {
			currencySpinner.setSelection(Currency.AUD.ordinal());
		}
	}

	private String selectedCoinKey() {
		int idx = coinSpinner.getSelectedItemPosition();
        LinkedHashMap<String, Float> coins = (LinkedHashMap<String, Float>) currencyCoins.get(selectedCurrencyKey());
        for (Map.Entry<String, Float> entry : coins.entrySet()) {
            // Matches by translated label, so when two keys translate to the same text the first
            // in map order wins; no match yields an empty string.
            if (getProperTranslation(entry.getKey()).equals(coinSpinner.getItemAtPosition(idx).toString())) {
                return entry.getKey();
            }
        }

		return "";
	}

	private String selectedCurrencyKey() {
		// Same reverse lookup as selectedCoinKey, run over the currency keys.
		int idx = currencySpinner.getSelectedItemPosition();
		for (Map.Entry<String, LinkedHashMap<String, Float> > entry: (Set<Map.Entry<String, LinkedHashMap<String, Float> >>) currencyCoins.entrySet()) {
			if (getProperTranslation(entry.getKey()).equals(currencySpinner.getItemAtPosition(idx).toString())) {
				return entry.getKey();
			}
		}
		return "";
	}

    /**
     * Save the new density and exit the activity
     */
    public void saveDensity() {

        LogUtil.d(logTag, "Saving density...");
        // The view derives this from how wide the user dragged the circle relative to the selected
        // coin's diameter.
        float density = ((CalibrateCoinView) findViewById(R.id.calibrate_coin_view)).getUserDensity();

        this.getSharedPreferences(getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE).edit().putFloat(
                getString(R.string.ruler_prefs_density), density).apply();

        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // OK saves and then continues into the cancel case, so every path that saves also
            // finishes the activity; any other view id does nothing.
            case R.id.calibrate_coin_ok_button:
            case R.id.calibrate_coin_ok_img:
                saveDensity();
                // Deliberately fall through
            case R.id.calibrate_coin_cancel_button:
            case R.id.calibrate_coin_cancel_img:
                exitWithoutChange();
            default:
                break;
        }
    }
    
    /**
     * Exit the activity without saving the density
     */
    public void exitWithoutChange()
    {
        LogUtil.d(logTag, "Exiting without change...");
        finish();
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruler_activity_calibrate_coin);

        coinView = (CalibrateCoinView) findViewById(R.id.calibrate_coin_view);
        // Density is set before any coin is chosen, so the circle has zero diameter until a coin
        // selection arrives; 320 is used when the intent has no density extra.
        coinView.setUserDensity(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320));

	    try {
		    CoinsInfoParser parser = new CoinsInfoParser();
		    InputStream xmlSrc = getResources().openRawResource(R.raw.ruler_coins_info);

		    // If parsing throws, the exception is only logged and currencyCoins keeps its previous
		    // value.
		    try {
			    this.currencyCoins = parser.parse(xmlSrc);
		    } finally {
			    xmlSrc.close();
		    }
	    }
	    catch (Exception e) {
		    LogUtil.d(logTag, "Parser exception: " + e.toString());
			LogUtil.e(e);
	    }

		LogUtil.d(logTag, "Parsed coins info: " + currencyCoins.toString());

	    currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
	    currencySpinner.setOnItemSelectedListener(this);

		coinSpinner = (Spinner) findViewById(R.id.coin_spinner);
		coinSpinner.setOnItemSelectedListener(this);

		// Runs after both spinners have their listeners, so the selection callbacks the spinners
		// later deliver reach onItemSelected and cascade into the coin spinner and the view.
		populateCurrencySpinner();

        ((ImageView) findViewById(R.id.calibrate_coin_cancel_img)).setOnClickListener(this);
        ((TextView) findViewById(R.id.calibrate_coin_cancel_button)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.calibrate_coin_ok_img)).setOnClickListener(this);
        ((TextView) findViewById(R.id.calibrate_coin_ok_button)).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		if (adapterView.getId() == R.id.currency_spinner) {
			LogUtil.d(logTag, "Item selected in currency spinner: " + currencySpinner.getItemAtPosition(i).toString());
			// The new coin adapter resets the coin selection; the diameter is pushed by the coin
			// branch when that spinner reports its selection.
			populateCoinSpinner();
		}
		else if (adapterView.getId() == R.id.coin_spinner) {
			LogUtil.d(logTag, "Item selected in coins spinner: " + coinSpinner.getItemAtPosition(i).toString());

			LinkedHashMap<String, Float> coins = (LinkedHashMap<String, Float>) currencyCoins.get(selectedCurrencyKey());
			// Looks up the diameter through both reverse-mapped keys and unboxes it into the view,
			// which recomputes and redraws the circle.
			coinView.setCoinDiameter(coins.get(selectedCoinKey()));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) { }

	/**
	 * Order matters: each constant's ordinal is used as a currency spinner position.
	 */
	private enum Currency {
        USD, EUR, GBP, CAD, AUD, WON, YEN
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
