/*
 * Every call to b returns a new AdsSettings, while instance returns the single factory held in
 * AdsSettingsFactoryHolder.INSTANCE.
 */
package app.ads;

import com.google.android.gms.internal.ads.vy3;

public final class AdsSettingsFactory implements vy3 {
	@Override
	public AdsSettings b() {
		return newSettings();
	}

	public static AdsSettingsFactory instance() {
		return AdsSettingsFactoryHolder.INSTANCE;
	}

	public static AdsSettings newSettings() {
		return new AdsSettings();
	}
}
