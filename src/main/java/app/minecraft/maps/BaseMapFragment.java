/*
 * Base for the map screen fragments: gives a detach check, no-op hooks for back presses and page
 * changes, and opens the settings submenu of the menu a subclass stores in optionsMenu.
 */
package app.minecraft.maps;

import android.view.KeyEvent;
import android.view.Menu;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

import app.ui.base.BaseFragment;

public class BaseMapFragment extends BaseFragment {
	protected Menu optionsMenu;

	public BaseMapFragment() {
		super();
	}
	
	public boolean isDetachedOrNoActivity() {
		if ( getActivity() == null || isDetached() )
			return true;
		else
			return false;
	}

	public boolean onBackPressed() {
		return false;
	}

	public void openSettingsSubmenu(int keyCode, KeyEvent event) {
		if ( optionsMenu == null || isDetachedOrNoActivity() )
			return;

		try {
			// Runs 100 ms later on the app-wide handler and checks attachment again, since the
			// fragment may detach before the post fires.
			ImageViewerApp.getInstance().handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if ( isDetachedOrNoActivity() )
						return;

					optionsMenu.performIdentifierAction(R.id.menu_setting_submenu, 0);
				}
			}, 100);
		}
		catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public void onPageChanged(int page) {
	}
}
