/*
 * One success callback carries the referrer string; the other three carry nothing and are named
 * for not-supported, unavailable and disconnected outcomes.
 */
package com.alvolor.unityplugins.utils;

/**
 * Implemented by the game's scripts; InstallReferrerTracker reports each referrer response here.
 */
public interface InstallReferrerTrackerCallback
{
    void OnInstallReferrerResponseSuccessful(String referrer);

    void OnInstallReferrerResponseNotSupported();

    void OnInstallReferrerResponseUnavailable();

    void OnInstallReferrerResponseDisconnected();
}
