/*
 * Looks up string resources by key and puts them into TextViews, setting both the shown text and
 * the accessibility description. The map overload fills placeholders after the lookup, and the
 * view overloads parse HTML first.
 */
package com.solberen.soda;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

/**
 * Translations: the key "solberen.soda.a.b" is the string resource solberen_soda_a_b; a missing
 * key gives "". Texts may hold HTML and {name} parameters.
 */
public class Xlate {
	private static final String TAG = "Xlate";

	public static String getTranslation(String key, Context context) {
		if (key == null || context == null) {
			return "";
		}
		int id = context.getResources().getIdentifier(key.replace('.', '_'), "string",
				context.getPackageName());
		// getIdentifier gives 0 when no resource of that name exists.
		if (id == 0) {
			Log.w(TAG, "no translation for " + key);
			return "";
		}
		return context.getString(id);
	}

	public static String getTranslation(String key, Context context, Map<String, String> params) {
		String text = getTranslation(key, context);
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Each occurrence of a placeholder is replaced. Placeholders with no entry stay in the
			// text, and params must not be null.
			text = text.replace("{" + param.getKey() + "}", param.getValue());
		}
		return text;
	}

	public static void setTextAndContentDescription(TextView view, String key, Context context) {
		if (view == null) {
			return;
		}
		CharSequence text = Html.fromHtml(getTranslation(key, context));
		view.setText(text);
		// The description gets the plain text after HTML parsing, so markup tags are never read
		// aloud.
		view.setContentDescription(text.toString());
	}

	public static void setTextAndContentDescription(View root, Pair<Integer, String>[] views, Context context) {
		for (Pair<Integer, String> pair : views) {
			// Ids that are not found, or that are not TextViews, are skipped without notice.
			View view = root.findViewById(pair.first);
			if (view instanceof TextView) {
				setTextAndContentDescription((TextView) view, pair.second, context);
			}
		}
	}
}
