/*
 * Relays the three PreloadCallback events of its enclosing UnityBannerAdPreloader to another
 * PreloadCallback. Each event wraps its arguments in a lambda and hands it to execute on the
 * object UnityBannerAdPreloader.b returns. The lambda forwards the arguments unchanged to whatever
 * UnityBannerAdPreloader.a returns, if that isn't null.
 */
package com.google.unity.ads.nextgen;

import androidx.annotation.NonNull;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

class UnityBannerAdPreloader$1 implements PreloadCallback {

    /**
     * Enclosing preloader, set once in the constructor and passed to a and b on every event.
     */
    final /* synthetic */ UnityBannerAdPreloader this$0;

    public UnityBannerAdPreloader$1(UnityBannerAdPreloader unityBannerAdPreloader) {
        this.this$0 = unityBannerAdPreloader;
    }

    @Override // com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
    public void onAdFailedToPreload(@NonNull String str, @NonNull LoadAdError loadAdError) {
        // The callback is looked up inside the lambda, when it runs rather than when the event
        // arrives. If it is null at that moment, the event is dropped.
        UnityBannerAdPreloader.b(this.this$0).execute(() -> {
            PreloadCallback preloadCallback = UnityBannerAdPreloader.a(this.this$0);
            if (preloadCallback != null) {
                preloadCallback.onAdFailedToPreload(str, loadAdError);
            }
        });
    }

    @Override // com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
    public void onAdPreloaded(@NonNull String str, ResponseInfo responseInfo) {
        // responseInfo carries no @NonNull and is passed on as received, null included.
        UnityBannerAdPreloader.b(this.this$0).execute(() -> {
            PreloadCallback preloadCallback = UnityBannerAdPreloader.a(this.this$0);
            if (preloadCallback != null) {
                preloadCallback.onAdPreloaded(str, responseInfo);
            }
        });
    }

    @Override // com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
    public void onAdsExhausted(@NonNull String str) {
        UnityBannerAdPreloader.b(this.this$0).execute(() -> {
            PreloadCallback preloadCallback = UnityBannerAdPreloader.a(this.this$0);
            if (preloadCallback != null) {
                preloadCallback.onAdsExhausted(str);
            }
        });
    }
}
