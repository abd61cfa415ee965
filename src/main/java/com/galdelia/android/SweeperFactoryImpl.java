/*
 * Sweeper factory that holds the SDK instance it was constructed with and adds nothing else.
 */
package com.galdelia.android;

public final class SweeperFactoryImpl implements AutoTracking.SweeperFactory {
    public final GaldeliaSDK sdk;

    public SweeperFactoryImpl(GaldeliaSDK sdk) {
        this.sdk = sdk;
    }


}
