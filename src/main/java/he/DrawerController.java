/*
 * Keeps the drawer's highlight of newly added tools: once the user has seen the drawer (it closes),
 * the new marks are dropped, so the next load shows those tools plain.
 */
package he;

import android.app.Activity;
import android.content.Context;

public class DrawerController {
	private Context context;

	public void init(Activity activity, boolean isLightTheme) {
		this.context = activity.getApplicationContext();
	}

	public void onClosed() {
		if (context != null) {
			DrawerDataLoader.clearNewIds(context);
		}
	}
}
