/*
 * Builds a native AlertDialog for Unity and reports its outcome to the Unity object "AndroidPopUp"
 * through UnitySendMessage. The constructor does all setup on the stored Builder and fills the
 * action fields that the shared click listener reads later, so each button sends its own label.
 * display() must be called afterwards to show the dialog, and the back key sends DISMISS_ACTION
 * instead of a label.
 */
package com.alvolor.unityplugins.nativepopups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.StringTokenizer;

class EMNPDialogDispatcher {
	private final String DISMISS_ACTION = "com.alvolor.unityplugins.nativepopups.action.dismiss";
	private AlertDialog.Builder builder = null;
	private boolean withHyperlink;
	private String positiveAction, negativeAction, neutralAction;

	EMNPDialogDispatcher(String title, String message, String buttons, int theme, boolean withHyperlink) {
		this.withHyperlink = withHyperlink;
		builder = new AlertDialog.Builder(new ContextThemeWrapper(EMNPUtils.GetLauncherActivity(), theme));
		builder.setTitle(title);

		CharSequence sequence;
		// The message is parsed as HTML only when withHyperlink is set, which turns anchors into
		// URLSpans; a plain message has no URLSpans, so the loop below changes nothing.
		if (withHyperlink) {
			// API 24 and later take the two-argument form with compact mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				sequence = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
			} else {
				sequence = Html.fromHtml(message);
			}
		} else {
			sequence = message;
		}
		// Replace every URL span with a DefensiveURLSpan
		SpannableStringBuilder spannable = new SpannableStringBuilder(sequence);
		    URLSpan[] urls = spannable.getSpans(0, spannable.length(), URLSpan.class);
		    for (URLSpan span : urls) {
		        int start = spannable.getSpanStart(span);
		        int end = spannable.getSpanEnd(span);
		        spannable.removeSpan(span);
		        spannable.setSpan(new DefensiveURLSpan(span.getURL()), start, end, 0);
		    }


		builder.setMessage(spannable);

		// Empty tokens are skipped, so "OK||Cancel" yields two; each token is both a button label
		// and the value sent to Unity.
		StringTokenizer actions = new StringTokenizer(buttons, "|");
		int actionCount = actions.countTokens();

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Log.d("AndroidNative", "AndroidPopUp " + positiveAction + " action");
						UnityPlayer.UnitySendMessage("AndroidPopUp", "onPopUpCallBack", positiveAction);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Log.d("AndroidNative", "AndroidPopUp " + negativeAction + " action");
						UnityPlayer.UnitySendMessage("AndroidPopUp", "onPopUpCallBack", negativeAction);
						break;
					case DialogInterface.BUTTON_NEUTRAL:
						Log.d("AndroidNative", "AndroidPopUp " + neutralAction + " action");
						UnityPlayer.UnitySendMessage("AndroidPopUp", "onPopUpCallBack", neutralAction);
						break;
					default:
						break;
				}
			}
		};

		// Tokens fill positive, negative, then neutral: "Yes|No" makes "Yes" positive and "No"
		// negative; zero or more than three tokens add no buttons.
		if (actionCount == 1) {
			positiveAction = actions.nextToken();
			builder.setPositiveButton(positiveAction, onClick);
		} else if (actionCount == 2) {
			positiveAction = actions.nextToken();
			builder.setPositiveButton(positiveAction, onClick);
			negativeAction = actions.nextToken();
			builder.setNegativeButton(negativeAction, onClick);
		} else if (actionCount == 3) {
			positiveAction = actions.nextToken();
			builder.setPositiveButton(positiveAction, onClick);
			negativeAction = actions.nextToken();
			builder.setNegativeButton(negativeAction, onClick);
			neutralAction = actions.nextToken();
			builder.setNeutralButton(neutralAction, onClick);
		}

		// setCancelable(false) below stops the back key from closing the dialog, so this listener
		// dismisses it itself after telling Unity; returning false leaves the key event
		// unconsumed.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Log.d("AndroidNative", "AndroidPopUp dismiss action");
					UnityPlayer.UnitySendMessage("AndroidPopUp", "onPopUpCallBack", DISMISS_ACTION);
					dialog.dismiss();
				}
				return false;
			}
		});

		builder.setCancelable(false);
	}

	void display() {
		if (!withHyperlink) {
			builder.show();
		} else {
			// The message TextView exists only once the dialog is shown, so LinkMovementMethod is
			// attached after show() to make the links respond to taps.
			AlertDialog dialog = builder.show();
			TextView dialogTextView = dialog.findViewById(android.R.id.message);
			dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
			dialogTextView.setLinksClickable(true);
			dialogTextView.setClickable(true);
		}
	}
}
