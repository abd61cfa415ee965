package com.alvolor.unityplugins.iap.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is a combination of response code and message.
 */
public class IabResult {
    int mResponse;
    String mMessage;
    
    public IabResult(int response, String message) {
            mResponse = response;
            mMessage = message;
    }
    public String getMessage() { return mMessage; }
    public int getResponse() { return mResponse; }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
