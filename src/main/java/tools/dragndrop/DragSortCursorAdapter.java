/*
 * Keeps drag reordering and removal in a view-side mapping and never touches the Cursor.
 * positionMap sends a list position to a cursor row, and a missing key means the same position.
 * removedPositions lists cursor rows hidden from the list. onMove and remove rewrite the map, drop
 * identity entries and notify. Every item lookup goes through the map, and getCount subtracts the
 * hidden rows. Changing or swapping the cursor resets both structures.
 */
package tools.dragndrop;

import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

/**
 * A {@link CursorAdapter} that support drag sort (using {@link DragSortListView}).
 */
public abstract class DragSortCursorAdapter extends CursorAdapter implements DragSortListView.DragSortListener {

	/**
	 * Adjusts the cursor position mappings upon item move.
	 */
	@Override
	public void onMove(int from, int to) {
		if (from != to) {
			// Saves the dragged item's cursor row before the shift overwrites its slot.
			int cursorFrom = positionMap.get(from, from);
			// Example: moving 4 to 1 makes slots 4, 3 and 2 take the rows of 3, 2 and 1, then slot
			// 1 gets the old row of 4.
			if (from > to) {
				for (int i = from; i > to; --i) {
					int cursorTo = positionMap.get(i - 1, i - 1);
					positionMap.put(i, cursorTo);
				}
			} else {
				for (int i = from; i < to; ++i) {
					int cursorTo = positionMap.get(i + 1, i + 1);
					positionMap.put(i, cursorTo);
				}
			}
			positionMap.put(to, cursorFrom);

			// Keeps the map sparse, so unmoved positions fall back to the identity default.
			removeIdentityMappings();

			notifyDataSetChanged();
		}
	}

	/**
	 * Overridden to reset all item position mappings.
	 */
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// The old mappings point at rows of the previous cursor, so they are reset.
		clearMappings();
	}

	/**
	 * Removes mappings where a position maps to itself.
	 */
	private void removeIdentityMappings() {
		// Removing i where positionMap[i] == i and 0 <= i < positionMap.size()
		ArrayList<Integer> removeThese = new ArrayList<Integer>();
		for (int i = 0, numMappings = positionMap.size(); i < numMappings; ++i) {
			if (positionMap.keyAt(i) == positionMap.valueAt(i))
				removeThese.add(positionMap.keyAt(i));
		}
		// Deletes only after the scan, because deleting during it would shift the indices that
		// keyAt and valueAt read.
		for (int i = 0, numRemove = removeThese.size(); i < numRemove; ++i) {
			positionMap.delete(removeThese.get(i));
		}
	}

	/**
	 * Clears all item position mappings.
	 */
	private void clearMappings() {
		positionMap.clear();
		removedPositions.clear();
	}

	/**
	 * Overridden to account for removed items.
	 */
	@Override
	public int getCount() {
		// Each recorded cursor row hides one item, so a duplicate row is never counted twice.
		return super.getCount() - removedPositions.size();
	}

	protected DragSortCursorAdapter() {
		super(null, null);
	}

	/**
	 * Overridden to account for removed items.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(positionMap.get(position, position), convertView, parent);
	}

	/**
	 * Overridden to account for removed items.
	 */
	@Override
	public Object getItem(int position) {
		return super.getItem(positionMap.get(position, position));
	}

	/**
	 * Overridden to account for removed items.
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(positionMap.get(position, position));
	}

	/**
	 * Overridden to account for removed items.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(positionMap.get(position, position), convertView, parent);
	}

	/**
	 * Maps a list position to a cursor position; a key absent from the map maps to itself.
	 */
	private SparseIntArray positionMap = new SparseIntArray();

	/**
	 * Cursor positions removed by {@link #remove(int)} calls.
	 */
	private ArrayList<Integer> removedPositions = new ArrayList<Integer>();

	/**
	 * Does nothing. Override to implement.
	 */
	@Override
	public void onDrop(int from, int to) {
	}

	/**
	 * Removes the item at the given position from the dataset without
	 * modifying the underlying Cursor.
	 */
	@Override
	public void remove(int which) {
		int cursorPos = positionMap.get(which, which);

		// A row is recorded once, so removing the same row again does not lower getCount a second
		// time.
		if (!removedPositions.contains(cursorPos)) {
			removedPositions.add(cursorPos);
		}

		// Shift the following mappings down by one.
		int last = getCount();
		// getCount already includes the new removal, so last is the old final position. Example:
		// with 5 items, removing 2 gives last 4, slots 2 and 3 take the rows of 3 and 4, and slot
		// 4 is deleted.
		for (int i = which; i < last; ++i) {
			int next = positionMap.get(i + 1, i + 1);
			positionMap.put(i, next);
		}
		positionMap.delete(last);

		removeIdentityMappings();

		notifyDataSetChanged();
	}

	/**
	 * Overridden to clear cursor state.
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		Cursor old = super.swapCursor(cursor);
		// The mappings belonged to the old cursor, so they are cleared before the old cursor is
		// returned.
		clearMappings();
		return old;
	}

}
