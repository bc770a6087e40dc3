/*
 * Callbacks a scrolling grid reports to: selectability, page and position changes, and scroll
 * start and end.
 */
package app.filelist;

public interface GridScrollListener {
    boolean isSelectable(int position);

    void onPageSelected(int page);

    void onPositionChanged(int posFromStart, int posFromEnd);

    void onScrollStart();

    void onScrollEnd();
}
