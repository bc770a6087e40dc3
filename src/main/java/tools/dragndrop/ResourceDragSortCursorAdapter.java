/*
 * Creates row and drop-down views by inflating the stored layout resources with the stored
 * inflater, without attaching them to the parent, and leaves binding to subclasses.
 */
package tools.dragndrop;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ResourceDragSortCursorAdapter extends DragSortCursorAdapter {
	private int dropDownResource;
	private LayoutInflater inflater;
	private int viewResource;

	protected ResourceDragSortCursorAdapter(Context context, int layout) {
		super();
		inflater = LayoutInflater.from(context);
		viewResource = dropDownResource = layout;
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(dropDownResource, parent, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(viewResource, parent, false);
	}
}
