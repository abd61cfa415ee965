/*
 * Product-details callback that casts its two stored objects to a datasource and a queued event,
 * then stores that event only when the returned list is empty; a non-empty list changes nothing.
 */
package com.galdelia.android;

import com.galdelia.android.store.QueueEvent;
import com.galdelia.android.store.GaldeliaDatasource;

import java.util.List;

/** Stores the queued event when the looked-up result list is empty. */
public final class PurchaseDetailsCallback
        implements PlayBillingAutoTracker.ProductDetailsCallback, GaldeliaDatasource.GaldeliaCallback {
    /**
     * Both fields are kept as Object and cast in onResult, so a value of another type fails there
     * with ClassCastException.
     */
    public final Object datasource;
    public final Object event;

    public PurchaseDetailsCallback(Object datasource, Object event) {
        this.datasource = datasource;
        this.event = event;
    }

    @Override
    public void onResult(List list) {
        GaldeliaDatasource ds = (GaldeliaDatasource) datasource;
        QueueEvent queueEvent = (QueueEvent) event;
        int typeId = GaldeliaSDK.AsyncEvent.typeId;
        if (list.isEmpty()) {
            ds.storeEvent(queueEvent);
        }
    }

}
