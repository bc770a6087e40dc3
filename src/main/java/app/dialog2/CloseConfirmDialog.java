/*
 * Shows a modal confirmation dialog built from an inflated layout. Its OK and Cancel buttons
 * report true or false to an optional FileCaptureCallback, and a banner ad is added into the
 * layout's adLayout when the network check allows. The static show method creates the fragment,
 * stores the callback and hands the fragment to the activity's fragment manager. onCreateDialog
 * then builds the themed AlertDialog and passes the inflated view to loadBannerAd. Only the
 * buttons can close the dialog, because the back key, outside touches and cancel are all blocked.
 */
package app.dialog2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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

import listener.FileCaptureCallback;

public class CloseConfirmDialog extends BaseDialogFragment {
	private static final String TAG = OpenConfirmDialog.class.getSimpleName();

	/**
	 * Set directly by show rather than through the arguments bundle, so only this fragment
	 * instance holds it; show retains the instance, so it outlives a rotation. The button handlers
	 * check it for null before calling it.
	 */
	private FileCaptureCallback listener;

	private AdView adView;

	@Override
	public void onDestroyView() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroyView();
	}

	private void loadBannerAd(View contentView, Context context) {
		LinearLayout adLayout = contentView.findViewById(R.id.adLayout);
		int status = NetworkChecker.getInstance().CheckStatus(context);
		// Status values 0 and -1 from the network check skip the ad entirely and leave adLayout
		// empty.
		if (status == 0 || status == -1) {
			return;
		}

		// Any exception while creating or attaching the ad view is logged and swallowed, so the
		// dialog is still returned and shown.
		try {
			adView = new AdView(context);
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

	public static CloseConfirmDialog show(AppCompatActivity activity, FileCaptureCallback listener) {
		Bundle args = new Bundle();

		CloseConfirmDialog dialog = new CloseConfirmDialog();
		dialog.setArguments(args);
		dialog.listener = listener;
		dialog.setRetainInstance(true);
		dialog.show(activity.getSupportFragmentManager(), TAG);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_close_jalbang_confirm, null);

		Context ctxForAlertDialog;
		// With a light theme the builder uses the activity as is. Otherwise it gets a wrapper that
		// applies the dark dialog style.
		if (ThemeUtil.isUsingLightTheme(getActivity())) {
			ctxForAlertDialog = getActivity();
		} else {
			ctxForAlertDialog = new ContextThemeWrapper(getActivity(), R.style.MainActivity_Dialog_DarkTheme);
		}
		AlertDialog dlg = new AlertDialog.Builder(ctxForAlertDialog)
			.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
				if (listener != null) {
					listener.onResult(true);
				}
			})
			.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
				if (listener != null) {
					listener.onResult(false);
				}
			})
			.setOnKeyListener((dialog1, keyCode, event) -> {
				// Consume the back key so the dialog stays open
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}).create();
		// Blocking outside touches and cancel, together with the key listener, leaves OK and
		// Cancel as the only ways out, so the callback always receives a result.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setView(root);

		loadBannerAd(root, getContext());
		return dlg;
	}
}
