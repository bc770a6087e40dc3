package org.test.flashtest.widgetmemo;

/** Provider of the 2x1 memo or D-day widget (size type 1). */
public class MemoWidgetProvider2x1 extends SizedMemoWidgetProvider {
    public MemoWidgetProvider2x1() {
        super(1);
    }
}
