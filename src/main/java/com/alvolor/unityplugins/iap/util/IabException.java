/*
 * Wraps an in-app billing result as a checked exception. Every constructor funnels into the last
 * one, which uses the result's message as the exception message and keeps the result, so callers
 * can read the response code through getResult.
 */
package com.alvolor.unityplugins.iap.util;

/**
 * Exception thrown on a non-successful in-app billing operation.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabResult getResult() { return mResult; }
}
