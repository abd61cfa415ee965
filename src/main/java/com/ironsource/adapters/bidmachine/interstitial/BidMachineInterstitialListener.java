/*
 * Turns interstitial callbacks into calls on the mediation InterstitialAdListener, logging each
 * one at verbose level. Most events map to exactly one listener call, but expiry is only logged.
 * Load failures go through the adapter's shared error-type mapping. Show failures forward just the
 * SDK's code and message.
 */
package com.ironsource.adapters.bidmachine.interstitial;

import androidx.annotation.NonNull;

import com.ironsource.adapters.bidmachine.BidMachineAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.logger.IronLog;

import ic.AuctionResult;

import java.util.Collections;

import qe.AdError;
import v9.InterstitialAd;
import v9.InterstitialCallback;

public final class BidMachineInterstitialListener implements InterstitialCallback {

    private final InterstitialAdListener listener;

    public BidMachineInterstitialListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        AuctionResult auctionResult = interstitialAd.getAuctionResult();
        CharSequence creativeId = auctionResult != null ? auctionResult.getCreativeId() : null;
        IronLog.ADAPTER_CALLBACK.verbose(String.format("creativeId = %s", creativeId != null ? creativeId : ""));
        // For example, an auction result whose creative id has length 0 gets the no-argument
        // success call. An id with any characters is attached under creativeId.
        if (creativeId == null || creativeId.length() == 0) {
            listener.onAdLoadSuccess();
        } else {
            listener.onAdLoadSuccess(Collections.singletonMap(
                    "creativeId", creativeId));
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull InterstitialAd interstitialAd, @NonNull AdError adError) {
        IronLog.ADAPTER_CALLBACK.verbose(String.format("Failed to load, errorCode = %s, errorMessage = %s", adError.getCode(), adError.getMessage()));
        // The same mapping serves every ad format, so load errors here are classified the same way
        // as banner and rewarded errors.
        AdapterErrorType errorType = BidMachineAdapter.Companion.getLoadErrorType(adError);
        listener.onAdLoadFailed(errorType, adError.getCode(), adError.getMessage());
    }

    @Override
    public void onAdShowFailed(@NonNull InterstitialAd interstitialAd, @NonNull AdError adError) {
        IronLog.ADAPTER_CALLBACK.verbose(String.format("Failed to show, errorCode = %s, errorMessage = %s", adError.getCode(), adError.getMessage()));
        // Unlike a load failure, a show failure carries no AdapterErrorType, only the code and the
        // message.
        listener.onAdShowFailed(adError.getCode(), adError.getMessage());
    }

    @Override
    public void onAdImpression(@NonNull InterstitialAd interstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        // The impression, rather than the display request, marks the interstitial as opened for
        // mediation.
        listener.onAdOpened();
    }

    @Override
    public void onAdClicked(@NonNull InterstitialAd interstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        listener.onAdClicked();
    }

    @Override
    public void onAdClosed(@NonNull InterstitialAd interstitialAd, boolean b) {
        IronLog.ADAPTER_CALLBACK.verbose();
        listener.onAdClosed();
    }

    @Override
    public void onAdExpired(@NonNull InterstitialAd interstitialAd) {
        // Expiry produces no listener call here, so mediation hears nothing from this event.
        IronLog.ADAPTER_CALLBACK.verbose();
    }
}
