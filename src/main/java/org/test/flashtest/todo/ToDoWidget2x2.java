/*
 * Each widget update of this provider, and of the size subclasses that inherit it, redraws every
 * given widget id. The text is all notes from NoteDatabase joined as bulleted lines, or a
 * placeholder when that text is empty.
 */
package org.test.flashtest.todo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

import java.util.ArrayList;

import database.NoteDatabase;
import model.TextItem;

/**
 * The 2x2 to-do widget, and the renderer of every to-do widget size: it lists the notes of
 * NoteDatabase, one line each.
 */
public class ToDoWidget2x2 extends AppWidgetProvider {

    public enum UpdateMode {
        /** Draw the notes as they are stored. */
        NONE
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateWidget(context, appWidgetManager, id, UpdateMode.NONE);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, UpdateMode mode) {
        StringBuilder text = new StringBuilder();
        try {
            ArrayList<TextItem> notes = new NoteDatabase(context.getApplicationContext()).loadAll();
            for (TextItem note : notes) {
                // A newline goes only between notes, so the text has no trailing blank line.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append("\u2022 ").append(note.text);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.todo_widget);
        views.setTextViewText(R.id.todoNotesTv, text.length() > 0 ? text : context.getString(R.string.todo_widget_empty));
        // The widget's whole view is replaced each time, not patched.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
