/*
 * A lazily created singleton reads and writes one preference key through PrefUtil with the
 * application context, so it needs no Activity.
 */
package pincode;

import android.content.Context;
import android.text.TextUtils;

import prefs.PrefUtil;

import org.test.flashtest.ImageViewerApp;

/**
 * The PIN that guards the hidden zone, kept in the app's preferences.
 */
public class PinCodeManager {
    private static final String PIN_KEY = "pref_hidden_zone_pin_code";
    private static PinCodeManager instance;

    public static synchronized PinCodeManager getInstance() {
        if (instance == null) {
            instance = new PinCodeManager();
        }
        return instance;
    }

    public boolean isPinCodeSet() {
        // A missing key and a stored empty string both count as no PIN.
        return !TextUtils.isEmpty(PrefUtil.getString(context(), PIN_KEY, ""));
    }

    public void setPinCode(String pinCode) {
        PrefUtil.putString(context(), PIN_KEY, pinCode);
    }

    private static Context context() {
        return ImageViewerApp.appContext;
    }
}
