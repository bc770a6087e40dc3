/*
 * Clears the fragment's arguments in onActivityCreated on API 24 and later, once onViewCreated has
 * run, so getArguments afterwards returns an empty bundle.
 */
package app.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * BaseFragment.<br/>
 * Clears the arguments in onActivityCreated once the view has been created (API 24 and above).
 */
public abstract class BaseFragment extends Fragment {

	private boolean viewCreated = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both conditions must hold, so a fragment that never built a view keeps its arguments.
		if ( viewCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			Bundle args = getArguments();
			if ( args != null ) {
				args.clear();
			}
		}
	}
	
	/**
	 * A Back press offered to the fragment first (MediaFileListActivity); true when it used it.
	 */
	public boolean handleBackPressed() {
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
	}
	
}
