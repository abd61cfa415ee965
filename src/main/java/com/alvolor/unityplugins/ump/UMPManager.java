/*
 * Exposes the User Messaging Platform consent SDK to Unity as static calls and reports outcomes to
 * the Unity object "UMPManager" through consentLoaded, consentShown, consentGathered, consentReset
 * and consentFailed. Every SDK call goes through one lazily created ConsentInformation tied to the
 * Unity activity. requestConsent fetches the consent state first; showConsent and
 * showConsentRevocation then post form display to the main thread. Other methods read TCF values
 * the SDK writes to the default shared preferences, such as the TC string, whose timestamp is
 * decoded into a date and an age in days.
 */
package com.alvolor.unityplugins.ump;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

public class UMPManager
{
    // region Public Methods
    private static ConsentInformation consentInformation = null;
    /**
     * Created on first use from the activity current at that moment and reused afterwards.
     */
    public static ConsentInformation currentConsentInformation()
    {
        if (consentInformation == null)
        {
            consentInformation = UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity);
        }

        return consentInformation;
    }

    public static void requestConsent()
    {

        Log.d("UMP","UMP Starting request.");
        // Requests are marked as not under the age of consent.
        ConsentRequestParameters params=  new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        Log.d("UMP", "" +  UnityPlayer.currentActivity);
        // Success calls consentLoaded; failure sends the SDK error code as text through
        // consentFailed.
        currentConsentInformation().requestConsentInfoUpdate(
                UnityPlayer.currentActivity,
                params,
                () -> consentLoaded(),
                (FormError formError) -> {
                    Log.w("UMP", String.format("%s: %s", "UMP Error: " + formError.getErrorCode(), formError.getMessage()));
                    consentFailed(String.valueOf(formError.getErrorCode()));
                });
    }
    
    public static void loadShowConsentFormIfRequired()
    {
        // OnConsentShown goes to Unity before the form loads whenever the status is REQUIRED, even
        // if loading later fails.
        if (currentConsentInformation().getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
        {
            consentShown();
        }

        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                UnityPlayer.currentActivity,
                formError -> {
                    // A null error means the flow finished, including when no form was needed, and
                    // is reported as gathered.
                    if (formError != null)
                    {
                        Log.w("UMP", String.format("%s: %s", "UMP Error: " + formError.getErrorCode(), formError.getMessage()));
                        consentFailed(String.valueOf(formError.getErrorCode()));
                    }
                    else
                    {
                        consentGathered();
                    }
                }
        );
    }
    
    public static void showConsent()
    {
        // Posted to the main looper with no delay, so form loading runs on the UI thread whatever
        // thread Unity calls from.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadShowConsentFormIfRequired();
            }
        }, 0);

    }

    public static boolean canRequestAds()
    {
        return currentConsentInformation().canRequestAds();
    }

    public static int getConsentStatus()
    {
        return currentConsentInformation().getConsentStatus();
    }

    public static int getCachedConsentStatus()
    {
        // Reads the status int straight from the SDK's private preference file without touching
        // ConsentInformation; returns 0 when nothing has been stored.
        final String PREF_FILE = "__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__";
        final String CONSENT_STATUS_KEY = "consent_status";
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return  sharedPref.getInt(CONSENT_STATUS_KEY, 0 /* Default */);
    }
    
    public static long getConsentDate()
    {
        SharedPreferences preferenceManager = android.preference.PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        String consentString = preferenceManager.getString("IABTCF_TCString", null);
        // -1 when no TC string is stored, which getConsentAge passes on.
        if(consentString == null){return -1;}

        // Base64url-encoded creation timestamp (deciseconds) of the TC string
        String dateString = consentString.substring(1,7);

        // Each of the six characters read from positions 1 to 6 maps to its 6-bit index in this
        // alphabet.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

        long value  = 0;
        for (int i = 0; i < dateString.length(); i++)
        {
            // Builds the number in base 64, most significant first: "AAAABk" gives B=1 and k=36,
            // so 1*64+36 = 100 deciseconds, which the return turns into 10000 ms.
            value = value * 64 + alphabet.indexOf(dateString.charAt(i));
        }

        return value * 100; // Return milliseconds
    }

    public static long getConsentAge()
    {
        final long consentDate = getConsentDate();
        if (consentDate < 0)
        {
            Log.d("UMP", "UMP Consent Days -1");
            return -1;
        }

        long diff = (System.currentTimeMillis()) ;
        diff = diff - consentDate;
        // Whole days, truncated: a difference of 3.5 days gives 3.
        long consentDays = diff / (1000 * 60 * 60 * 24);
        Log.d("UMP", "UMP Consent Days " + consentDays);

        return consentDays;
    }

    public static String fetchConsent()
    {
        SharedPreferences preferenceManager = android.preference.PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // Returns the stored purpose consent string, or an empty string when none is stored.
        String hasConsent = preferenceManager.getString("IABTCF_PurposeConsents","");
        Log.d("UMP", "UMP Check Consent " + hasConsent);
        return hasConsent;
    }

    public static String fetchAdditionalConsent()
    {
        SharedPreferences preferenceManager = android.preference.PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // Same as fetchConsent but for the additional consent string.
        String hasConsent = preferenceManager.getString("IABTCF_AddtlConsent","");
        Log.d("UMP", "UMP Check Additional Consent " + hasConsent);
        return hasConsent;
    }
    
    public static void resetConsent()
    {
        currentConsentInformation().reset();
        Log.d("UMP", "UMP Reset Consent.");
    }

    public static boolean isPrivacyOptionsRequired()
    {
        // True only when the SDK reports REQUIRED; other statuses, including unknown, give false.
        return currentConsentInformation().getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public static void showConsentRevocation()
    {
        // Without required privacy options nothing is posted and Unity gets no callback.
        if (!isPrivacyOptionsRequired())
        {
            Log.d("UMP", "UMP Privacy Option not required.");
            return;
        }

        Log.d("UMP", "UMP start showing consent revocation.");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The form is loaded only when one is available, and once loaded the privacy
                // options form is shown; otherwise only a log line is written and Unity hears
                // nothing.
                if (currentConsentInformation().isConsentFormAvailable())
                {
                    Log.d("UMP", "UMP Consent loading form.");
                    UserMessagingPlatform.loadConsentForm(
                            UnityPlayer.currentActivity,
                            form -> showPrivacyOptionsFormRequest(),
                            formError -> {
                                Log.w("UMP", String.format("%s: %s", "UMP Error: " + formError.getErrorCode(), formError.getMessage()));
                                consentFailed(String.valueOf(formError.getErrorCode()));
                            }
                    );
                }
                else
                {
                    Log.d("UMP", "UMP failed to show consent revocation due to unavailable consent form.");
                }
            }
        }, 0);
    }
    
    private static void showPrivacyOptionsFormRequest()
    {
        UserMessagingPlatform.showPrivacyOptionsForm(
            UnityPlayer.currentActivity,
            formError -> {
                if (formError != null)
                {
                    Log.d("UMP", "formError ");
                    consentFailed(String.valueOf(formError.getErrorCode()));
                }

                else
                {
                    // A successful privacy options form sends Shown, Reset and Gathered to Unity
                    // in that order.
                    consentShown();
                    consentReset();
                    consentGathered();
                }
            }
        );
    }

    /**
     * A new Handler on the main looper is made each call; a delay of 0 or less posts at once, and
     * both callers here pass 0.
     */
    public static void runOnUiThread(Runnable runnable, long delay)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        if (delay > 0)
        {
            handler.postDelayed(runnable, delay);
        }
        else
        {
            handler.post(runnable);
        }
    }
    
    public static void consentLoaded()
    {
        Log.d("UMP", "UMP Consent Loaded.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentLoaded", "true");
    }

    public static void consentShown()
    {
        Log.d("UMP", "UMP Consent Shown.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentShown", "true");
    }

    public static void consentGathered()
    {
        Log.d("UMP", "UMP Consent Gathered.");
        // Reported to Unity under the method name OnConsentReceived.
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentReceived", "true");
    }

    public static void consentReset()
    {
        Log.d("UMP", "UMP Consent Reset.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentReset", "true");
    }

    public static void consentFailed(String error)
    {
        Log.d("UMP", "UMP Consent Failed.");
        UnityPlayer.UnitySendMessage("UMPManager", "OnConsentFailed", error);
    }

    // endregion Public Methods
}
