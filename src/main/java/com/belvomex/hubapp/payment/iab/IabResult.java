package com.belvomex.hubapp.payment.iab;

/**
 * Outcome of a billing operation: the store's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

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
        return mResponse != IabHelper.RESPONSE_OK;
    }

    @Override
    public String toString() {
        return mMessage + " (" + IabHelper.getResponseDesc(mResponse) + ")";
    }
}
