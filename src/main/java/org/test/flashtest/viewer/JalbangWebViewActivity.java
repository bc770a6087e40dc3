package org.test.flashtest.viewer;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import listener.UrlListener;

import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.viewer.jalbang.ReadJalBangWebPageTask;

/**
 * Web page viewer: ReadJalBangWebPageTask finds the newest entry's address and the page opens in
 * a WebView.
 */
public class JalbangWebViewActivity extends MyAppCompatActivity {
	private WebView webView;
	private ReadJalBangWebPageTask readTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		readTask = new ReadJalBangWebPageTask(new UrlListener() {
			@Override
			public void onUrlRead(String url) {
				if (!TextUtils.isEmpty(url) && !isFinishing()) {
					webView.loadUrl(url);
				}
			}
		});
		readTask.startTask();
	}

	@Override
	protected void onDestroy() {
		readTask.stopTask();
		webView.destroy();
		super.onDestroy();
	}
}
