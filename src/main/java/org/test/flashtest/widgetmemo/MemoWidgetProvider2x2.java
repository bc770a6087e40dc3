package org.test.flashtest.widgetmemo;

/** Provider of the 2x2 memo or D-day widget (size type 2). */
public class MemoWidgetProvider2x2 extends SizedMemoWidgetProvider {
    public MemoWidgetProvider2x2() {
        super(2);
    }
}
