/*
 * Supplies app-wide configuration and per-user state on top of GlobalRegistry: the installed
 * version code, string resources for app id, name and crash-report key, server endpoints, and
 * values kept in the preferences returned by getPreferences(). The constructor reads the version
 * code and then loads five endpoint fields from preferences, falling back to string resources.
 * Callers may edit those public fields and persist them with saveCurrentPreferences. The current
 * user, last sync date and foreground flag go straight through preferences with synchronous
 * commits.
 */
package ru.bribelia.eda.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Date;

import ru.bribelia.android.global.GlobalRegistry;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.fragments.TagFilterFragment;
import ru.bribelia.eda.businesslayer.objects.UserFlat;

public class EdaRegistry extends GlobalRegistry {

    public static final String TAG = "app.EdaRegistry";

    /**
     * Reported as the application version when the package lookup below fails.
     */
    private static final String APPLICATION_VERSION_EXCEPTION = "0";
    private static final String API_PROTOCOL_VERSION = "1";
    private static final String PREF_IS_IN_FOREGROUND = "isInForeground";
    private static final String PREF_CURRENT_USER_NAME = "currentUserName";
    private static final String PREF_CURRENT_USER_SEX = "currentUserSex";
    private static final String PREF_PROTOCOL = "currentProtocol";
    private static final String PREF_ID_URL = "currentIdUrl";
    private static final String PREF_HOST_ID_URL = "currentHostIdUrl";
    private static final String PREF_AUTHORIZATION_URL = "currentAuthorizationUrl";
    private static final String PREF_API_URL = "currentApiUrl";

    private String mApplicationVersion;
    /**
     * In-memory copies of the endpoint preferences; edits stay unsaved until
     * saveCurrentPreferences, and loadCurrentPreferences overwrites any unsaved edits.
     */
    public String preferenceProtocol;
    public String preferenceIdUrl;
    public String preferenceHostIdUrl;
    public String preferenceAuthorizationUrl;
    public String preferenceApiUrl;

    public EdaRegistry(Context context) {
        super(context);
        try {
            // Looks up this app's own package info; the integer versionCode is kept as a string.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mApplicationVersion = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mApplicationVersion = APPLICATION_VERSION_EXCEPTION;
        }
        // Runs after super(context) because it relies on the base class's context and preferences;
        // it fills the endpoint fields so the getters below have values from construction on.
        loadCurrentPreferences();
    }

    @Override
    public String getApiProtocolVersion() {
        return API_PROTOCOL_VERSION;
    }

    @Override
    public String getApplicationId() {
        return getApplicationContext().getString(R.string.config_app_id);
    }

    @Override
    public String getApplicationName() {
        return getApplicationContext().getString(R.string.config_app_name);
    }

    @Override
    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    @Override
    public String getBugSenseKey() {
        return getApplicationContext().getString(R.string.config_bugsense_api_key);
    }

    @Override
    public Uri getApiUri() {
        // Parses the current field on each call, so an edit to preferenceApiUrl takes effect at
        // once, even before it is saved.
        return Uri.parse(preferenceApiUrl);
    }

    @Override
    public Uri getIdApiUri() {
        return Uri.parse(preferenceIdUrl);
    }

    @Override
    public String getSecureIdProtocol() {
        return preferenceProtocol;
    }

    @Override
    public String getSecureIdHost() {
        return preferenceHostIdUrl;
    }

    @Override
    public String getSessionSecret() {
        return "SESSION_SECRET_PLACEHOLDER";
    }

    @Override
    public void resetUserSession() {
        // Lets the base class clear the session first, then opens the recipe list.
        super.resetUserSession();
        Intent intent = FilterDashboardActivity.getRecipeListIntent(getApplicationContext(), TagFilterFragment.Type.RECIPE_LIST);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an activity; CLEAR_TOP drops activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    public Date getLastSyncDate() {
        String str = getPreferences().getString("lastSyncDate", null);
        // With no stored value the epoch, new Date(0), is returned, which sorts before any real
        // sync date.
        if (str == null) {
            return new Date(0);
        } else {
            return StringHelper.isoStringToDate(str);
        }
    }

    public void setLastSyncDate(Date date) {
        // Clearing the key makes the next getLastSyncDate return the epoch.
        if (date == null) {
            getPreferences().edit().remove("lastSyncDate").commit();
        } else {
            getPreferences().edit().putString("lastSyncDate", StringHelper.dateToIsoString(date)).commit();
        }
    }

    public void setCurrentUser(UserFlat user) {
        // Expects a non-null user with a non-null sex. It sets both the current and the
        // last-logged-in id, then stores the name and the sex's int value.
        setCurrentUserId(user.id);
        setLastLoggedInUserId(user.id);
        getPreferences().edit().putString(PREF_CURRENT_USER_NAME, user.name).putInt(PREF_CURRENT_USER_SEX, user.sex.value).commit();
    }

    public UserFlat getCurrentUser() {
        long currentUserId = getCurrentUserId();
        UserFlat user;
        // An id of 0 means no user is logged in, so null is returned; otherwise missing name and
        // sex default to "" and Sex.valueOf(0).
        if (currentUserId == 0) {
            user = null;
        } else {
            user = new UserFlat();
            user.id = currentUserId;
            user.name = getPreferences().getString(PREF_CURRENT_USER_NAME, "");
            user.sex = CommonConstants.Sex.valueOf(getPreferences().getInt(PREF_CURRENT_USER_SEX, 0));
        }
        return user;
    }

    public void setIsAppInForeground(boolean isInForeground) {
        getPreferences().edit().putBoolean(PREF_IS_IN_FOREGROUND, isInForeground).commit();
    }

    public boolean isAppInForeground() {
        return getPreferences().getBoolean(PREF_IS_IN_FOREGROUND, false);
    }

    public void loadCurrentPreferences() {
        // Each field takes the stored value, or the matching string resource when its key is
        // absent.
        preferenceProtocol = getPreferences().getString(PREF_PROTOCOL, getApplicationContext().getString(R.string.global_config_protocol_https));
        preferenceIdUrl = getPreferences().getString(PREF_ID_URL, getApplicationContext().getString(R.string.config_id_url));
        preferenceHostIdUrl = getPreferences().getString(PREF_HOST_ID_URL, getApplicationContext().getString(R.string.global_config_host_id_default));
        preferenceAuthorizationUrl = getPreferences().getString(PREF_AUTHORIZATION_URL, getApplicationContext().getString(R.string.config_api_authorization_url));
        preferenceApiUrl = getPreferences().getString(PREF_API_URL, getApplicationContext().getString(R.string.config_api_url));
    }

    public void saveCurrentPreferences() {
        // One editor and one synchronous commit write all five endpoint values together.
        getPreferences().edit()
                .putString(PREF_PROTOCOL, preferenceProtocol)
                .putString(PREF_ID_URL, preferenceIdUrl)
                .putString(PREF_HOST_ID_URL, preferenceHostIdUrl)
                .putString(PREF_AUTHORIZATION_URL, preferenceAuthorizationUrl)
                .putString(PREF_API_URL, preferenceApiUrl)
                .commit();
    }
}
