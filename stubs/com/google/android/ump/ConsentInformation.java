/*
 * Stand-in for Google's UMP consent SDK (com.google.android.ump, not served). A consent request
 * succeeds while the device has a network and fails with INTERNET_ERROR without one; the status
 * is REQUIRED until a consent form has been shown and dismissed, then OBTAINED; reset returns it
 * to UNKNOWN. The status is kept where the SDK keeps it, in the shared preferences
 * "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__" under "consent_status". It writes no TCF strings: a
 * consent platform does.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final SharedPreferences store;
    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        this.store = this.context.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            final OnConsentInfoUpdateSuccessListener onSuccess, final OnConsentInfoUpdateFailureListener onFailure) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final boolean online = connectivity.getActiveNetwork() != null;
        // Params are ignored and the status never becomes NOT_REQUIRED, unlike the SDK, which
        // decides by the user's region and the parameters.
        if (online && getConsentStatus() == ConsentStatus.UNKNOWN) setConsentStatus(ConsentStatus.REQUIRED);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) onSuccess.onConsentInfoUpdateSuccess();
            else onFailure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR, "No internet connection."));
        });
    }

    public int getConsentStatus() {
        return store.getInt("consent_status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        store.edit().putInt("consent_status", status).commit();
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return getConsentStatus() != ConsentStatus.UNKNOWN;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        // Follows only the stored status, unlike the SDK, whose answer comes from the consent
        // request.
        return getConsentStatus() == ConsentStatus.OBTAINED
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        store.edit().clear().commit();
    }
}
