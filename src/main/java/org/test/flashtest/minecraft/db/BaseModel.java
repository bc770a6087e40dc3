/*
 * Base of the table models: each public field of a model is the column of the same name.
 * setCursor fills the fields from the current row; toValues gives the fields as values to write,
 * without _id until the row has one (the database then assigns it).
 */
package org.test.flashtest.minecraft.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.test.flashtest.util.LogUtil;

public abstract class BaseModel {
	public int _id;

	public void setCursor(Cursor cursor) {
		for (Field f : getClass().getFields()) {
			int col = cursor.getColumnIndex(f.getName());
			if (col < 0 || Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			try {
				Class<?> t = f.getType();
				if (t == int.class) {
					f.setInt(this, cursor.getInt(col));
				} else if (t == long.class) {
					f.setLong(this, cursor.getLong(col));
				} else if (t == double.class) {
					f.setDouble(this, cursor.getDouble(col));
				} else if (t == boolean.class) {
					f.setBoolean(this, cursor.getInt(col) != 0);
				} else if (t == String.class) {
					f.set(this, cursor.getString(col));
				}
			} catch (IllegalAccessException e) {
				LogUtil.e(e);
			}
		}
	}

	public ContentValues toValues() {
		ContentValues values = new ContentValues();
		for (Field f : getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers()) || ("_id".equals(f.getName()) && _id <= 0)) {
				continue;
			}
			try {
				Object v = f.get(this);
				if (v == null) {
					values.putNull(f.getName());
				} else if (v instanceof Integer) {
					values.put(f.getName(), (Integer) v);
				} else if (v instanceof Long) {
					values.put(f.getName(), (Long) v);
				} else if (v instanceof Double) {
					values.put(f.getName(), (Double) v);
				} else if (v instanceof Boolean) {
					values.put(f.getName(), ((Boolean) v) ? 1 : 0);
				} else if (v instanceof String) {
					values.put(f.getName(), (String) v);
				}
			} catch (IllegalAccessException e) {
				LogUtil.e(e);
			}
		}
		return values;
	}
}
