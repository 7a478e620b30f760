// Stand-in for the ZalvoTix ads SDK (not served): why an ad failed.
package com.zalvotix.ads;

public class Error {

    private final String mMessage;

    public Error(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
