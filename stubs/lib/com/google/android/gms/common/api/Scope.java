// Stand-in for Google Play services (not served): an OAuth 2.0 scope.
package com.google.android.gms.common.api;

public final class Scope {

    private final String mUri;

    public Scope(String uri) {
        mUri = uri;
    }

    @Override
    public String toString() {
        return mUri;
    }
}
