// Stand-in for the Google Play in-app billing helper's IabResult: a response code and a message.
package com.android.vending.billing.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    /**
     * Keeps the message as given, unlike the real IabResult, which appends the response
     * description.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isFailure() {
        return mResponse != 0;
    }

    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
