/*
 * Shows a modal notice dialog with a single OK button and a banner ad, following the same steps as
 * CloseConfirmDialog but with no callback. show commits the fragment with an empty arguments
 * bundle under the tag "f". onCreateDialog inflates the layout, picks a themed context, builds the
 * AlertDialog and then passes the inflated view to loadBannerAd. Back, outside touches and cancel
 * are blocked, so OK is the only way to close it.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.AdView;

import app.ui.base.BaseDialogFragment;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.ThemeUtil;

public class OpenConfirmDialog extends BaseDialogFragment {
	private static final String TAG = "f";

	private AdView mAdView;

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	private void loadBannerAd(View mRoot, Context ctx) {
		LinearLayout adLayout = mRoot.findViewById(R.id.adLayout);
		int status = NetworkChecker.getInstance().CheckStatus(ctx);
		// Status values 0 and -1 from the network check return before any ad view is created.
		if (status == 0 || status == -1) {
			return;
		}

		// Failures while creating the ad view are logged only, so the dialog still opens without
		// an ad.
		try {
			final AdView adView = new AdView(ctx);
			mAdView = adView;
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdClosed() {
					super.onAdClosed();
				}

				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					super.onAdFailedToLoad(adError);
				}

				@Override
				public void onAdLoaded() {
				}
			});
			adLayout.addView(adView);

			AdRequest.Builder builder = new AdRequest.Builder();
			adView.loadAd(builder.build());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public static OpenConfirmDialog show(AppCompatActivity activity) {
		Bundle args = new Bundle();

		OpenConfirmDialog dialog = new OpenConfirmDialog();
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_open_jalbang_confirm, null);

		Context ctxForAlertDialog;
		// The activity is used as is for a light theme; otherwise it is wrapped with the dark
		// dialog style.
		if (ThemeUtil.isUsingLightTheme(getActivity())) {
			ctxForAlertDialog = getActivity();
		} else {
			ctxForAlertDialog = new ContextThemeWrapper(getActivity(), R.style.MainActivity_Dialog_DarkTheme);
		}
		AlertDialog dlg = new AlertDialog.Builder(ctxForAlertDialog)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setOnKeyListener((dialog1, keyCode, event) -> {
				// Consume the back key so the dialog stays open
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}).create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setView(root);

		loadBannerAd(root, getContext());
		return dlg;
	}
}
