package org.test.flashtest.customview;

import android.widget.BaseExpandableListAdapter;

/**
 * Base of the app's expandable list adapters.
 */
public abstract class CustomBaseExpandableListAdapter extends BaseExpandableListAdapter {
}
