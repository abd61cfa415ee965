/*
 * Stand-in for the Bigo Ads SDK (not served): it keeps each consent given in the app's shared
 * preferences "bigo_ads_consent", one key a consent kind, as the SDK keeps them for its requests.
 */
package sg.bigo.ads;

import android.content.Context;

public final class BigoAdSdk {
    private BigoAdSdk() {}

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        context.getSharedPreferences("bigo_ads_consent", Context.MODE_PRIVATE).edit()
                .putBoolean(option.name(), consent).apply();
    }
}
