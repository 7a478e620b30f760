// Stand-in for the MoPub SDK (not served): the error codes the app uses.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NETWORK_NO_FILL,
    ADAPTER_CONFIGURATION_ERROR
}
