/*
 * URL span built with a null URL that draws its text in LinkStyle.linkColor without an underline.
 */
package org.test.flashtest.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * clickable span
 */
class HttpLinkSpan extends URLSpan {
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(LinkStyle.linkColor);
		ds.setUnderlineText(false);
	}

	protected HttpLinkSpan() {
		super((String) null);
	}
}
