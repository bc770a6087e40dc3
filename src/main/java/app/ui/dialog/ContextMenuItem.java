/*
 * One row of the app's menu and picker dialogs (ContextMenuDialog, FCContextMenuDialog, the
 * system detail pickers, the browser's bottom bar): a title, the id handed back when the row is
 * picked, and optional icons and texts.
 */
package app.ui.dialog;

import android.graphics.drawable.Drawable;

public class ContextMenuItem {
    public CharSequence title;
    /** Handed to the dialog's callback when the row is picked. */
    public int id;
    public Drawable icon;
    /** Shown at the row's end (an arrow for rows that open more). */
    public Drawable rightIcon;
    /** Small caption above the title (e.g. the storage kind). */
    public String upperTitle;
    /** Line below the title (e.g. used and free space). */
    public String content;

    public ContextMenuItem(CharSequence title, int id, Drawable icon, Drawable rightIcon) {
        this.title = title;
        this.id = id;
        this.icon = icon;
        this.rightIcon = rightIcon;
    }

    public ContextMenuItem(int id, String title, String upperTitle, String content, Drawable icon, Drawable rightIcon) {
        this(title, id, icon, rightIcon);
        this.upperTitle = upperTitle;
        this.content = content;
    }
}
