// Stand-in for Google Play services Google+ API (not served).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

    public static final Api API = new Api("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class Account {
        private Account() {
        }

        /** The stand-in client never connects, so there is never an account to name. */
        public String getAccountName(GoogleApiClient client) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }
}
