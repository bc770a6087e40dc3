package memodata;

import android.graphics.Color;

import java.util.Date;

/**
 * The settings of one memo or D-day home-screen widget: what the editors save, what the widget
 * renderer (MemoWidgetParent) draws and what the D-day viewer reads. The defaults are those of a
 * new widget: "Zipper\nMemo" in bold black, centred on yellow.
 */
public class MemoData {
    public int widgetId;
    /** 1 for the 2x1 widget, 2 for 2x2, 6 for the resizable one. */
    public int sizeType;

    public int bgColor = Color.YELLOW;
    public boolean isBgColor = true;
    public int textColor = Color.BLACK;
    public int borderColor = Color.parseColor("#7d000000");
    public boolean isBorder = false;
    /** Text position 0-8 in rows: top-left ... bottom-right. */
    public int gravity = 4;
    /** 1 top, 2 centre, 3 bottom. */
    public int verticalAlign = 2;
    /** 4 left, 5 centre, 6 right. */
    public int horizontalAlign = 5;
    public boolean isBold = true;
    public boolean isItalic = false;
    public boolean isUnderline = false;

    public boolean isCustomFont = false;
    public String customFontPath = "";
    public String customFontName = "";
    /** PNG of the text drawn in the custom font; the widget shows it instead of the text. */
    public String customFontImgPath = "";
    public String fontPreviewText = "";

    public String title = "";
    public String memoText = "Zipper\nMemo";
    /** The memo text and the title as loaded, to tell whether the user changed them. */
    public transient String memoTextBackup = "";
    public transient String originalTitle = "";
    /** In sp. */
    public int textSize = 10;
    public boolean isShadow = false;
    public int shadowColor = 0xffffffff;

    /** When the record was last saved by an editor. */
    public Date memoDate;
    public Date ddayDate;
    public boolean isDeleted = false;
    /** 0 not set up yet, 1 memo, 2 D-day. */
    public int widgetType = 0;
    /** How a D-day shows its count: 1 as D-n / D+n, 2 as a signed number of days. */
    public int displayType = 1;

    /** The widget's size on the home screen in pixels, as the host reports it. */
    public int minWidth;
    public int minHeight;
    public int maxWidth;
    public int maxHeight;
}
