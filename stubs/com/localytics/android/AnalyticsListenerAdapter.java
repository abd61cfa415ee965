/*
 * Stand-in for the Localytics SDK's analytics listener (not served).
 */
package com.localytics.android;

/**
 * Lacks the SDK's other callbacks.
 */
public class AnalyticsListenerAdapter {
    public void localyticsSessionWillOpen(boolean isFirstSessionEver, boolean isFirstSessionOfVersion, boolean isUpgrade) {}
}
