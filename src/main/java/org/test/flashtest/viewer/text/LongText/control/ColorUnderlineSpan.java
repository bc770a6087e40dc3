/*
 * Underlines the text and also sets the paint color to the color field.
 */
package org.test.flashtest.viewer.text.LongText.control;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class ColorUnderlineSpan extends UnderlineSpan {

	private int color;

	public ColorUnderlineSpan(int color) {
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(color);
	}
	
}
