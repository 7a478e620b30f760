/*
 * Maps each supported login service to its API and button names and builds the matching
 * authenticator from a Preference. Services with a native flow get their own class, four others
 * share NoNativeAuthenticator for web login, and the rest produce no authenticator.
 */
package ru.bribelia.android.auth.authenticators;

import android.app.Activity;

public class AuthenticatorFactory {

    /**
     * перечисление авторизаторов и их стандартных имен
     */
    public static enum Services {
        NONE("none", "none"),
        BRIBELIA_ID("BribeliaId", "AF"),
        FACEBOOK("Facebook","FB"),
        GOOGLEPLUS("Google", "G+"),
        TWITTER("Twitter", "TW"),
        VKONTAKTE("Vkontakte", "VK"),
        INSTAGRAM("Instagram", "IN"),
        FOURSQUARE("Foursquare", "FS"),
        OPEN_ID("OpenID", "OI");

        /**
         * Name used in the API, matched by getValueByApiName.
         */
        public final String apiName;
        /**
         * Short label for the service's button.
         */
        public final String btnName;

        Services(String apiName, String btnName) {
            this.apiName = apiName;
            this.btnName = btnName;
        }

        /**
         * получить авторизатор по имени в api
         * @param apiName - имя
         * @return - авторизатор, или NONE, если имя не найдено
         */
        public static Services getValueByApiName(String apiName) {
            // Linear search over all constants, ignoring case. A null or unmatched name matches
            // nothing and falls through to NONE. For example, "google" gives GOOGLEPLUS.
            for (Services service : Services.values()) {
                if (service.apiName.equalsIgnoreCase(apiName)) {
                    return service;
                }
            }
            return NONE;
        }
    }

    public static final String TAG = "auth.authenticator.AuthenticatorFactory";

    public static AbstractAuthenticator createAuthenticator(AbstractAuthenticator.Preference preference,
                                                            Activity activity,
                                                            AbstractAuthenticator.IAuthenticatorController controller) {
        AbstractAuthenticator creator;
        // A Preference built from JSON never holds null here because of the NONE fallback, but a
        // null passed to the other constructor would make this switch throw NullPointerException.
        switch (preference.authenticator) {
            case BRIBELIA_ID:
                creator = new BribeliaIdAuthenticator(activity, preference, controller);
                break;
            case FACEBOOK:
                creator = new FacebookAuthenticator(activity, preference, controller);
                break;
            case GOOGLEPLUS:
                creator = new GooglePlusAuthenticator(activity, preference, controller);
                break;
            // Services without a native SDK flow all use web login through NoNativeAuthenticator.
            case TWITTER:
            case VKONTAKTE:
            case INSTAGRAM:
            case OPEN_ID:
                creator = new NoNativeAuthenticator(activity, preference, controller);
                break;
            // FOURSQUARE, NONE and any other value return null, so callers must check the result
            // before using it.
            case FOURSQUARE:
            default:
                creator = null;
                break;
        }

        return creator;
    }
}
