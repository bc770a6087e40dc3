package org.test.flashtest.widgetmemo;

import android.appwidget.AppWidgetManager;
import android.content.Context;

/**
 * A memo widget provider of one size: every update draws each of its widgets through
 * MemoWidgetParent with that size type (1 for 2x1, 2 for 2x2, 6 for the resizable widget).
 */
public abstract class SizedMemoWidgetProvider extends MemoWidgetParent {
    private final int sizeType;

    protected SizedMemoWidgetProvider(int sizeType) {
        this.sizeType = sizeType;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id, sizeType);
        }
    }

    @Override
    protected void updateWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateWidget(context, appWidgetManager, appWidgetId, sizeType);
    }

    /** The ids name every widget of this provider, so all of them are drawn again from the store. */
    @Override
    protected void updateWidgetWithData(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
            Object widgetData) {
        onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
