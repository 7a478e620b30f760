/*
 * Key-value store of Serializable objects kept in one static Bundle. It is shared by every caller
 * in the process for as long as the class stays loaded. Items are stored, read and removed by
 * string key.
 */
package ru.bribelia.android.auth.authenticators;

import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

public class AuthenticatorsBundle {

    /**
     * Static and shared, so a put from one screen is visible to every other caller until
     * removeItem clears it.
     */
    private static Bundle mBundle = new Bundle();

    /**
     * ид-шник ключей
     */
    public static class BUNDLE_KEYS {
        /**
         * Key for an AuthenticatorsList stored in the bundle.
         */
        public static String KEY_AUTHENTICATORS_LIST = "key_authenticators_list";
    }

    /**
     * обертка для списка авторизаторов, которую можно сувать через параметры
     */
    public static class AuthenticatorsList implements Serializable {

        private static final long serialVersionUID = 1L;
        private List<AbstractAuthenticator> authenticators;

        public AuthenticatorsList(List<AbstractAuthenticator> authenticators) {
            this.authenticators = authenticators;
        }

        public List<AbstractAuthenticator> getList() {
            return authenticators;
        }
    }

    public static void putInBundle(String key, Serializable serializable) {
        mBundle.putSerializable(key, serializable);
    }

    public static Serializable getSerializableFromBundle(String key) {
        // A missing key gives null.
        return mBundle.containsKey(key) ? mBundle.getSerializable(key) : null;
    }

    public static void removeItem(String key) {
        // Removal happens only when the key exists, so removing an absent key does nothing.
        if (mBundle.containsKey(key)) {
            mBundle.remove(key);
        }
    }

}
