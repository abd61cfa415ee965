/*
 * Product-details fetcher implementation for the auto tracker, declaring no members of its own.
 */
package com.galdelia.android;

public final class ProductDetailsFetcherImpl implements PlayBillingAutoTracker.ProductDetailsFetcher {

}
