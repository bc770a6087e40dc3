/*
 * Creates a MobileAdsService whose Context and VersionInfoParcel come from the two stored
 * providers. The constructor and create only store the providers. Each call to b casts the
 * providers' results and passes them to newService, so a result of another type throws
 * ClassCastException there.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.internal.ads.ez3;
import com.google.android.gms.internal.ads.vy3;

public final class MobileAdsServiceFactory implements vy3 {
	private final ez3 contextProvider;
	private final ez3 versionInfoProvider;

	public MobileAdsServiceFactory(ez3 contextProvider, ez3 versionInfoProvider) {
		this.contextProvider = contextProvider;
		this.versionInfoProvider = versionInfoProvider;
	}

	public static MobileAdsServiceFactory create(ez3 contextProvider,
			ez3 versionInfoProvider) {
		return new MobileAdsServiceFactory(contextProvider, versionInfoProvider);
	}

	public static MobileAdsService newService(Context context,
			VersionInfoParcel versionInfo) {
		return new MobileAdsService(context, versionInfo);
	}

	@Override
	public MobileAdsService b() {
		return newService((Context) contextProvider.b(), (VersionInfoParcel) versionInfoProvider.b());
	}
}
