/*
 * Two small text helpers: an email check built on the platform's address pattern, and a conversion
 * of HTML into text whose links keep working but show no underline.
 */
package com.solberen.soda;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

public class Utility {

	public static final String PREFS_NAME = "SolberenSoda";

	public static boolean isValidEmail(CharSequence email) {
		// A null returns false instead of throwing. matches() needs the whole text to match, so
		// trailing words after an address fail.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The HTML as text whose links keep working but are drawn without underlines.
	 */
	public static Spannable stripUnderlines(String html) {
		Spannable sp = new SpannableString(Html.fromHtml(html));
		for (URLSpan url : sp.getSpans(0, sp.length(), URLSpan.class)) {
			// The new span covers exactly each link's range, and the URLSpan stays in place, so
			// taps still open the link.
			sp.setSpan(new UnderlineSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);
				}
			}, sp.getSpanStart(url), sp.getSpanEnd(url), 0);
		}
		return sp;
	}
}
