/*
 * Forwards the PreloadCallback events of its enclosing UnityRewardedInterstitialAdPreloader to
 * another PreloadCallback, for failure, success and exhaustion alike. Every event builds a lambda
 * holding its arguments and passes it to execute on the object
 * UnityRewardedInterstitialAdPreloader.b returns. When the lambda runs, it fetches the target
 * through UnityRewardedInterstitialAdPreloader.a and calls the matching method with the same
 * arguments.
 */
package com.google.unity.ads.nextgen;

import androidx.annotation.NonNull;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

class UnityRewardedInterstitialAdPreloader$1 implements PreloadCallback {

    /**
     * Enclosing preloader, fixed at construction and handed to a and b on every event.
     */
    final /* synthetic */ UnityRewardedInterstitialAdPreloader this$0;

    public UnityRewardedInterstitialAdPreloader$1(UnityRewardedInterstitialAdPreloader unityRewardedInterstitialAdPreloader) {
        this.this$0 = unityRewardedInterstitialAdPreloader;
    }

    @Override // com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
    public void onAdFailedToPreload(@NonNull String str, @NonNull LoadAdError loadAdError) {
        // Because the lookup happens inside the lambda, the failure reaches whichever callback is
        // set when the task runs. If none is set then, the failure is silently dropped.
        UnityRewardedInterstitialAdPreloader.b(this.this$0).execute(() -> {
            PreloadCallback preloadCallback = UnityRewardedInterstitialAdPreloader.a(this.this$0);
            if (preloadCallback != null) {
                preloadCallback.onAdFailedToPreload(str, loadAdError);
            }
        });
    }

    @Override // com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
    public void onAdPreloaded(@NonNull String str, ResponseInfo responseInfo) {
        // The preloaded event is forwarded the same way; a null responseInfo passes through
        // unchanged.
        UnityRewardedInterstitialAdPreloader.b(this.this$0).execute(() -> {
            PreloadCallback preloadCallback = UnityRewardedInterstitialAdPreloader.a(this.this$0);
            if (preloadCallback != null) {
                preloadCallback.onAdPreloaded(str, responseInfo);
            }
        });
    }

    @Override // com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback
    public void onAdsExhausted(@NonNull String str) {
        // Exhaustion carries only the string argument, which is forwarded by the same deferred
        // lookup.
        UnityRewardedInterstitialAdPreloader.b(this.this$0).execute(() -> {
            PreloadCallback preloadCallback = UnityRewardedInterstitialAdPreloader.a(this.this$0);
            if (preloadCallback != null) {
                preloadCallback.onAdsExhausted(str);
            }
        });
    }
}
