package listitem;

/**
 * A text with an icon for a list row; toString gives the text the list shows.
 */
public class IconItem {
    public final String text;
    public final int iconRes;

    public IconItem(String text, int iconRes) {
        this.text = text;
        this.iconRes = iconRes;
    }

    @Override
    public String toString() {
        return text;
    }
}
