package memo;

import java.util.Date;

/**
 * One row of the memo widget list: a placed memo or D-day widget as recorded in the "history"
 * preferences. Rows sort by creation time, oldest first.
 */
public class MemoWidgetItem implements Comparable<MemoWidgetItem> {
    public int widgetId;
    /** 1 for the 2x1 widget, 2 for 2x2, 6 for the resizable one. */
    public int sizeType;
    /** 1 memo, 2 D-day. */
    public int widgetType;
    public String title;
    public Date createDate;
    /** createDate as shown in the list. */
    public String dateString;

    public MemoWidgetItem(int widgetId, int sizeType, int widgetType, String title, long createDate) {
        this.widgetId = widgetId;
        this.sizeType = sizeType;
        this.widgetType = widgetType;
        this.title = title;
        this.createDate = createDate > 0 ? new Date(createDate) : null;
    }

    @Override
    public int compareTo(MemoWidgetItem other) {
        long a = createDate != null ? createDate.getTime() : 0;
        long b = other.createDate != null ? other.createDate.getTime() : 0;
        return a < b ? -1 : (a > b ? 1 : widgetId - other.widgetId);
    }
}
