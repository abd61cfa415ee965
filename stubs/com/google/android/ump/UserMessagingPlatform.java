/*
 * Stand-in for Google's UMP entry point (not served). The consent information belongs to the
 * app; forms are shown as ConsentForm's dialog.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        if (information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            new ConsentForm(information).show(activity, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        ConsentInformation information = getConsentInformation(context);
        if (information.isConsentFormAvailable()) {
            // Answers inside the call, unlike the SDK, which answers after loading.
            onSuccess.onConsentFormLoadSuccess(new ConsentForm(information));
        } else {
            onFailure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INTERNAL_ERROR, "No available form."));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // Always shows, unlike the SDK, which gives an error where privacy options are not
        // required.
        new ConsentForm(getConsentInformation(activity)).show(activity, listener);
    }
}
