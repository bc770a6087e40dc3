/*
 * Parcelable holder for one text string. writeToParcel writes it and the Parcel constructor reads
 * it back through CREATOR, so any new field must be written and read in the same order.
 */
package org.test.flashtest.widgetmemo.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A simple Parcelable class.
 * <br>In this App, use this class for widget data.
 */
public class WidgetSendData implements Parcelable {
	private String text;

	/**
	 * Raw-typed Creator that Android uses to rebuild single instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public WidgetSendData createFromParcel(Parcel source) {
			return new WidgetSendData(source);
		}

		@Override
		public WidgetSendData[] newArray(int size) {
			return new WidgetSendData[size];
		}
	};

	public WidgetSendData() {
	}

	private void readFromParcel(Parcel in) {
		text = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
	}

	public WidgetSendData(Parcel in) {
		readFromParcel(in);
	}

	public WidgetSendData(String text) {
		this.text = text;
	}
}
