/*
 * Clears the tracker's scan-scheduled flag, then scans purchases with the stored in-app and
 * subscription switches.
 */
package com.galdelia.android;

/** Clears the scan-scheduled flag under the tracker lock and runs the scan. */
public final class PurchaseResetTask implements Runnable {
    public final PlayBillingAutoTracker tracker;
    public final boolean inAppEnabled;
    public final boolean subsEnabled;

    public PurchaseResetTask(PlayBillingAutoTracker tracker, boolean inAppEnabled, boolean subsEnabled) {
        this.tracker = tracker;
        this.inAppEnabled = inAppEnabled;
        this.subsEnabled = subsEnabled;
    }

    @Override
    public final void run() {
        // The flag is cleared under the shared lock, and the scan runs after the lock is released,
        // so the scan does not hold it.
        synchronized (tracker.lock) {
            tracker.scanScheduled = false;
        }
        tracker.scanPurchases(inAppEnabled, subsEnabled);
    }
}
