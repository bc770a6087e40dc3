/*
 * Loads the tool list for the start page's tool popups: one QuickActionItem a tool, in the user's
 * order, with the feature id as its action id. The callback runs on the main thread.
 */
package he;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import listener.FileCaptureCallback;
import startpage.DrawerItemBuilder;
import xi.QuickActionItem;

import org.test.flashtest.util.ThemeUtil;

public class AsyncMenuLoader {
	private final Activity activity;
	private final AtomicBoolean loading = new AtomicBoolean(false);

	public AsyncMenuLoader(Activity activity) {
		this.activity = activity;
	}

	public boolean isLoading() {
		return loading.get();
	}

	public void load(final FileCaptureCallback<List> callback) {
		loading.set(true);
		new DrawerDataLoader().load(activity, new FileCaptureCallback<List>() {
			@Override
			public void onResult(List ids) {
				List items = new ArrayList();
				if (ids != null) {
					boolean light = ThemeUtil.isUsingLightTheme(activity);
					for (Object o : ids) {
						int id = (Integer) o;
						int title = DrawerItemBuilder.titleOf(id);
						if (title != 0) {
							Drawable icon = activity.getResources().getDrawable(DrawerItemBuilder.iconOf(id, light));
							items.add(new QuickActionItem(id, activity.getString(title), icon));
						}
					}
				}
				loading.set(false);
				callback.onResult(items);
			}
		});
	}
}
