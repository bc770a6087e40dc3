package org.test.flashtest.widgetmemo;

/** Provider of the resizable memo or D-day widget, drawn with the 2x2 layout (size type 6). */
public class MemoWidgetProviderResizable extends SizedMemoWidgetProvider {
    public MemoWidgetProviderResizable() {
        super(6);
    }
}
