/*
 * The start page's tool list: the feature ids the user keeps, in the user's order (all tools until
 * the list is edited), and the ids newly added by the editor, which the drawer highlights until it
 * closes. load reads the list off the main thread and answers on it.
 */
package he;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import listener.FileCaptureCallback;
import prefs.PrefUtil;
import startpage.DrawerItemBuilder;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

public class DrawerDataLoader {
	private static final String TOOLS_KEY = "pref_startpage_tools";
	private static final String NEW_TOOLS_KEY = "pref_startpage_new_tools";

	/** callback gets the list of feature ids (Integer), or null when it could not be read */
	public void load(final Activity activity, final FileCaptureCallback<List> callback) {
		final Context context = activity.getApplicationContext();
		ImageViewerApp.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List ids = null;
				try {
					ids = loadIds(context);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				final List result = ids;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!activity.isFinishing()) {
							callback.onResult(result);
						}
					}
				});
			}
		});
	}

	public static List<Integer> loadIds(Context context) {
		List<Integer> ids = new ArrayList<Integer>();
		String saved = PrefUtil.getString(context, TOOLS_KEY, null);
		if (saved == null) {
			for (int[] feature : DrawerItemBuilder.FEATURES) {
				ids.add(feature[0]);
			}
		} else {
			ids.addAll(parse(saved));
		}
		return ids;
	}

	/** saves the list; the ids that were not in it before become new */
	public static void saveIds(Context context, List<Integer> ids) {
		Set<Integer> added = loadNewIds(context);
		List<Integer> old = loadIds(context);
		for (Integer id : ids) {
			if (!old.contains(id)) {
				added.add(id);
			}
		}
		PrefUtil.putString(context, TOOLS_KEY, TextUtils.join(",", ids));
		PrefUtil.putString(context, NEW_TOOLS_KEY, TextUtils.join(",", added));
	}

	public static Set<Integer> loadNewIds(Context context) {
		return new LinkedHashSet<Integer>(parse(PrefUtil.getString(context, NEW_TOOLS_KEY, "")));
	}

	public static void clearNewIds(Context context) {
		PrefUtil.putString(context, NEW_TOOLS_KEY, "");
	}

	private static List<Integer> parse(String text) {
		List<Integer> ids = new ArrayList<Integer>();
		for (String part : TextUtils.split(text, ",")) {
			try {
				ids.add(Integer.parseInt(part.trim()));
			} catch (NumberFormatException e) {
				LogUtil.e(e);
			}
		}
		return ids;
	}
}
