/*
 * Empties the argument bundle during onActivityCreated on API 24 and above, but only after
 * onViewCreated has set the flag, so subclasses must read their arguments before then.
 */
package app.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * BaseDialogFragment.<br/>
 * Clears the arguments in onActivityCreated once the view has been created (API 24 and above).
 */
public abstract class BaseDialogFragment extends DialogFragment {

	/**
	 * Stays false when no view is ever built, and then the arguments are kept.
	 */
	private boolean viewCreated = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if ( viewCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			Bundle args = getArguments();
			if ( args != null ) {
				args.clear();
			}
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewCreated = true;
	}
	
}
