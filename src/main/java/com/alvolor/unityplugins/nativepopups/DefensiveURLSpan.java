/*
 * Wraps URLSpan's click in a catch for ActivityNotFoundException, turning that one failure into a
 * warning under the AndroidNative tag; other exceptions still propagate.
 */
package com.alvolor.unityplugins.nativepopups;

import android.content.ActivityNotFoundException;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

/**
 * A link in a popup message whose tap is only logged when no app can open it.
 */
class DefensiveURLSpan extends URLSpan {
	DefensiveURLSpan(String url) {
		super(url);
	}

	@Override
	public void onClick(View widget) {
		try {
			super.onClick(widget);
		} catch (ActivityNotFoundException e) {
			Log.w("AndroidNative", "No app can open " + getURL());
		}
	}
}
