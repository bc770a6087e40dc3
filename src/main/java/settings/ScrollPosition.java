package settings;

/**
 * A saved place in a list: the first visible row, its top offset and, where kept, the selected
 * row. Pushed when a folder is entered and popped when going back up.
 */
public class ScrollPosition {
    public int position;
    public int top;
    public int selection;

    public ScrollPosition(int position, int top) {
        this(position, top, -1);
    }

    public ScrollPosition(int position, int top, int selection) {
        this.position = position;
        this.top = top;
        this.selection = selection;
    }
}
