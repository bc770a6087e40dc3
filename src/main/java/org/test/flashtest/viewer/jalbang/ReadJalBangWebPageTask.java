/*
 * Background task that fetches one fixed page with a GET request and returns the first entry link
 * found on it. doInBackground reads the response line by line, stops at the first line that has
 * both the entry-title class and the site host, and pulls out its href value. onPostExecute passes
 * the result to the listener unless the task was stopped. A non-200 response or any exception
 * yields an empty string.
 */
package org.test.flashtest.viewer.jalbang;

import listener.UrlListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;

public class ReadJalBangWebPageTask extends CommonTask3<Void, Void, String> {
	private final String url = "http://posts.example/?cat=9";
	private UrlListener listener;

	public ReadJalBangWebPageTask(UrlListener listener) {
		this.listener = listener;
	}

	@Override protected String doInBackground(Void... params) {
		StringBuilder res = new StringBuilder();
		HttpURLConnection con = null;
		BufferedReader in = null;
		try {
			URL obj = new URL(url);
			con = (HttpURLConnection)obj.openConnection();
			con.setRequestProperty("USER-AGENT", "Mozilla/5.0");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			con.setRequestMethod("GET");
			con.setDoOutput(false);

			// Success 200
			if (con.getResponseCode() == 200) {
				if (__isStop()) {
					return res.toString();
				}

				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line = null;
				while ((line = in.readLine()) != null) {
					if (__isStop()) {
						break;
					}

					// only the first matching entry link is used
					if (line.contains("class=\"entry-title") && line.contains("posts.example")) {
						// For a line such as <a href="X" rel="bookmark"> this keeps X, the text
						// between the first two quotes after the anchor start. A matching line
						// with no anchor makes substring throw, and the catch leaves the result
						// empty.
						String str = line.substring(line.indexOf("<a href="));
						int indexS = str.indexOf("\"") + 1;
						str = str.substring(indexS);
						int indexE = str.indexOf("\"");
						str = str.substring(0, indexE);
						res.append(str);
						break;
					}
				}
				in.close();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return res.toString();
	}

	@Override protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (__isStop() == false) {
			listener.onUrlRead(result);
		}
	}

}
