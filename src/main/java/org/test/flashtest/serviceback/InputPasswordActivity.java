/*
 * Shows a password prompt for a job held by the running UnZipService and sends the user's answer
 * back to it. On create or on a new intent, checkServiceRunning finishes the activity if the
 * service is not running. Otherwise it binds after a 300 ms delay, and loadWorkInfo takes the
 * first pending password job, keeping its workId and message. OK (or the keyboard Done action)
 * sends the typed text with setPassword, Cancel sends an empty string, and both then finish.
 * serviceBound and service are shared with the service connection and guarded by
 * synchronized(this), and onDestroy clears them.
 */
package org.test.flashtest.serviceback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;

/**
 * 패스워드 다이얼로그
 * 
 */
public class InputPasswordActivity extends Activity implements OnClickListener {
	private final String logTag = "InputPasswordActivity";
	private TextView titleView;
	private TextView messageView;
	private EditText passwordEdit;
	TextView leftButton;
	private TextView rightButton;
	View loadingBar;
	private String titleText;
	private String okText;
	private String cancelText;
	private UnZipWork currentWork = null;
	private int jobIndex = -1;

	/**
	 * Built with a reference to this activity; like serviceBound, service and serviceConnection it
	 * is package-visible rather than private.
	 */
	final IUnZipCallback callback = new InputPasswordCallback(this);

	private String message = "";
	private String password = "";
	boolean serviceBound = false;
	IUnZipService service = null;
	final ServiceConnection serviceConnection = new InputPasswordConnection(this);

	/**
	 * With back ignored, the dialog closes through OK or Cancel, which report to the service when
	 * it is ready, or through the finish calls in the service checks.
	 */
	@Override
	public void onBackPressed() {
		// 뒤로 가기 키는 무시한다
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.skin_alertdialog_input);
		titleView = (TextView) findViewById(R.id.popup_title);
		messageView = (TextView) findViewById(R.id.popup_message);

		passwordEdit = (EditText) findViewById(R.id.popup_edit);
		leftButton = (TextView) findViewById(R.id.popup_leftBtn);
		rightButton = (TextView) findViewById(R.id.popup_rightBtn);
		loadingBar = findViewById(R.id.loadingBar);

		titleText = getString(R.string.title_inputpassword);
		okText = getString(android.R.string.ok);
		cancelText = getString(android.R.string.cancel);

		titleView.setText(titleText);
		messageView.setText(message);
		leftButton.setText(okText);
		rightButton.setText(cancelText);
		passwordEdit.setText("");
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Done is routed through onClick(leftButton), so submitting from the keyboard behaves
		// exactly like pressing OK.
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputPasswordActivity.this.onClick(leftButton);
					return true;
				}
				return false;
			}
		});

		checkServiceRunning();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent resets jobIndex and message and runs the whole check again, so the prompt
		// re-reads whichever password job is now first.
		checkServiceRunning();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
			service = null;
		}
	}

	private void checkServiceRunning() {
		// Cleared first, so a later OK or Cancel never answers an older job; jobIndex stays -1
		// until loadWorkInfo finds a valid work.
		jobIndex = -1;
		message = "";
		currentWork = null;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		boolean find = false;
		// Integer.MAX_VALUE asks for every running service, and the match is on the class name of
		// UnZipService.
		for (RunningServiceInfo rsi : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (UnZipService.class.getName().equals(rsi.service.getClassName())) {
				find = true;
				break;
			}
		}

		if (!find) {
			finish();
			return;
		}

		loadingBar.setVisibility(View.VISIBLE);
		passwordEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The delayed bind is skipped if the activity already finished during the 300 ms
				// wait.
				if (!isFinishing()) {
					bindUnZipService();
				}
			}
		}, 300L);

	}

	private void bindUnZipService() {
		synchronized (this) {
			if (!serviceBound) { // 서비스가 바운드 되어 있지 않으면
				Intent intent = new Intent("org.test.flashtest.serviceback.UnZipService");
				intent.setClass(this, UnZipService.class);
				// The service is started explicitly; binding with flags 0 does not create it, so
				// startService comes before bindService.
				if (startService(intent) == null) {
					Log.e(logTag, "startService failed");
				}
				// A false result leaves serviceBound false, and the check below then finishes the
				// activity.
				serviceBound = bindService(intent, serviceConnection, 0);
			} else {
				loadWorkInfo();
			}
		}
		if (!serviceBound) {
			finish();
		}
	}

	final boolean isServiceReady() {
		if (serviceBound && service != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first entry of getPasswordWorks is used. The activity finishes when the list is
	 * null or empty, when that entry is null, finished or stopped, or when the call throws. If
	 * service is still null, it does nothing and the prompt stays open.
	 */
	final void loadWorkInfo() {
		boolean find = false;
		currentWork = null;
		if (service != null) {
			try {
				synchronized (this) {
					// If the service returns a list that is not an ArrayList, the cast throws, the
					// exception is caught, and the activity finishes.
					ArrayList<UnZipWork> copies = (ArrayList<UnZipWork>) service.getPasswordWorks();
					if (copies != null && copies.size() > 0) {
						currentWork = copies.get(0);
						if (currentWork != null && !currentWork.finished && !currentWork.stopped) {
							find = true;
							jobIndex = currentWork.workId;
							message = currentWork.message;
							messageView.setText(message);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!find) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (leftButton == v) {
			password = passwordEdit.getText().toString();
			// If the service is not ready, nothing is sent, but the activity still finishes.
			if (isServiceReady()) {
				try {
					service.setPassword(jobIndex, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		} else if (rightButton == v) {
			// An empty password is how a cancel is reported to the service for this jobIndex.
			password = "";
			if (isServiceReady()) {
				try {
					service.setPassword(jobIndex, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		}

	}
}
