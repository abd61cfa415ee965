/*
 * Relays the banner's load, impression, click, show-failure and expiry events to the mediation
 * BannerAdListener, and logs each one at verbose level. The listener and the layout parameters are
 * set once at construction and shared by every callback. A successful load sends the banner object
 * back together with those layout parameters. A load error is turned into an AdapterErrorType and
 * then forwarded with the SDK's own code and message.
 */
package com.ironsource.adapters.bidmachine.banner;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ironsource.adapters.bidmachine.BidMachineAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.logger.IronLog;

import d9.BannerAd;
import d9.BannerCallback;

import ic.AuctionResult;

import java.util.Collections;

import qe.AdError;

public final class BidMachineBannerListener implements BannerCallback {

    private final BannerAdListener listener;
    /**
     * Handed back unchanged with the banner on each successful load, whether or not a creative id
     * is attached.
     */
    private final FrameLayout.LayoutParams layoutParams;

    public BidMachineBannerListener(BannerAdListener listener, FrameLayout.LayoutParams layoutParams) {
        this.listener = listener;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAdLoaded(@NonNull BannerAd bannerAd) {
        AuctionResult auctionResult = bannerAd.getAuctionResult();
        CharSequence creativeId = auctionResult != null ? auctionResult.getCreativeId() : null;
        IronLog.ADAPTER_CALLBACK.verbose(String.format("creativeId = %s", creativeId != null ? creativeId : ""));
        // A null auction result, a null creative id or an id of length 0 all take the plain
        // success call. Only a non-empty id is sent as extra data, in a one-entry map under the
        // key creativeId.
        if (creativeId == null || creativeId.length() == 0) {
            listener.onAdLoadSuccess(bannerAd, layoutParams);
        } else {
            listener.onAdLoadSuccess(bannerAd, layoutParams, Collections.singletonMap(
                "creativeId", creativeId));
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull BannerAd bannerAd, @NonNull AdError adError) {
        IronLog.ADAPTER_CALLBACK.verbose(String.format("Failed to load, errorCode = %s, errorMessage = %s", adError.getCode(), adError.getMessage()));
        // The adapter's shared mapping chooses the error category, while the numeric code and the
        // message pass through untouched.
        AdapterErrorType errorType = BidMachineAdapter.Companion.getLoadErrorType(adError);
        listener.onAdLoadFailed(errorType, adError.getCode(), adError.getMessage());
    }

    @Override
    public void onAdShowFailed(@NonNull BannerAd bannerAd, @NonNull AdError adError) {
        IronLog.ADAPTER_CALLBACK.verbose(String.format("Failed to show, errorCode = %s, errorMessage = %s", adError.getCode(), adError.getMessage()));
    }

    @Override
    public void onAdImpression(@NonNull BannerAd bannerAd) {
        // The impression callback, not a show request, is what reports the banner as opened.
        IronLog.ADAPTER_CALLBACK.verbose();
        listener.onAdOpened();
    }

    @Override
    public void onAdClicked(@NonNull BannerAd bannerAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        listener.onAdClicked();
    }

    @Override
    public void onAdExpired(@NonNull BannerAd bannerAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
    }
}
