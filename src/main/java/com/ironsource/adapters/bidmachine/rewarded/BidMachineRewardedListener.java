/*
 * Relays rewarded ad events to the mediation RewardedVideoAdListener, logging each at verbose
 * level. A successful load passes the creative id along when one is present. Load errors are
 * classified by the adapter's shared mapping, and show errors pass their code and message straight
 * through. Impressions, rewards, clicks and closes each map to a single listener call. Expiry
 * alone is converted into a different kind of listener call with fixed values.
 */
package com.ironsource.adapters.bidmachine.rewarded;

import androidx.annotation.NonNull;

import com.ironsource.adapters.bidmachine.BidMachineAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.logger.IronLog;

import java.util.Collections;

import qe.AdError;
import ud.RewardedAd;
import ud.RewardedCallback;

import ic.AuctionResult;

public final class BidMachineRewardedListener implements RewardedCallback {

    private final RewardedVideoAdListener listener;

    public BidMachineRewardedListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
        AuctionResult auctionResult = rewardedAd.getAuctionResult();
        CharSequence creativeId = auctionResult != null ? auctionResult.getCreativeId() : null;
        IronLog.ADAPTER_CALLBACK.verbose(String.format("creativeId = %s", creativeId != null ? creativeId : ""));
        // A null auction result or an empty id falls back to the success call without extra data.
        // A non-empty id, say one of length 8, is sent in a one-entry map under creativeId.
        if (creativeId == null || creativeId.length() == 0) {
            listener.onAdLoadSuccess();
        } else {
            listener.onAdLoadSuccess(Collections.singletonMap(
                    "creativeId", creativeId));
        }
    }

    @Override
    public void onAdLoadFailed(@NonNull RewardedAd rewardedAd, @NonNull AdError adError) {
        IronLog.ADAPTER_CALLBACK.verbose(String.format("Failed to load, errorCode = %s, errorMessage = %s", adError.getCode(), adError.getMessage()));
        // The shared mapping picks the category, while the code and message stay as the SDK gave
        // them.
        AdapterErrorType errorType = BidMachineAdapter.Companion.getLoadErrorType(adError);
        listener.onAdLoadFailed(errorType, adError.getCode(), adError.getMessage());
    }

    @Override
    public void onAdShowFailed(@NonNull RewardedAd rewardedAd, @NonNull AdError adError) {
        IronLog.ADAPTER_CALLBACK.verbose(String.format("Failed to show, errorCode = %s, errorMessage = %s", adError.getCode(), adError.getMessage()));
        // Show failures skip the error-type mapping and forward only the code and the message.
        listener.onAdShowFailed(adError.getCode(), adError.getMessage());
    }

    @Override
    public void onAdImpression(@NonNull RewardedAd rewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        // Opened is reported when the impression arrives.
        listener.onAdOpened();
    }

    @Override
    public void onAdRewarded(@NonNull RewardedAd rewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        // The listener call takes no reward amount or name, so none of the SDK's reward details
        // are passed on.
        listener.onAdRewarded();
    }

    @Override
    public void onAdClicked(@NonNull RewardedAd rewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        listener.onAdClicked();
    }

    @Override
    public void onAdClosed(@NonNull RewardedAd rewardedAd, boolean b) {
        IronLog.ADAPTER_CALLBACK.verbose();
        // The boolean argument is ignored, so every close is forwarded the same way.
        listener.onAdClosed();
    }

    @Override
    public void onAdExpired(@NonNull RewardedAd rewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose();
        // An expired rewarded ad is reported as a load failure
        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1001, "Ad expired");
    }
}
