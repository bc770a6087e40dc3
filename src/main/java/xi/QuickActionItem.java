/*
 * One row of a QuickAction popup: its action id, title and icon, plus what the caller keeps on it
 * (the favorite's type and folder, a volume's path as its tag). A sticky row leaves the popup
 * open after a tap; a checked (checkable) row shows its icon only while it is selected.
 */
package xi;

import android.graphics.drawable.Drawable;

public class QuickActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;
	private boolean sticky;
	private boolean checked;
	private boolean selected;
	private int type;
	private String path;
	private String tag;

	public QuickActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public QuickActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
