/*
 * Covers user profiles under Robolectric, reading texts by view id and checking the intents,
 * dialogs and alarms the screens leave behind. Follow state lives on the stub server, so a profile
 * opened again for the same user shows what earlier clicks changed. Logging in goes through
 * AppTest before any profile opens, since the tests expect the logged-in account to be user 1.
 */
package ru.bribelia.eda;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.app.fragments.FeedListFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user profile, follow and logout. */
public class UserProfileTest extends AppTest {

    /** The own profile: counts, about, links, feed links and the logout button, which ends the session. */
    @Test
    public void ownProfileShowsTheUserAndLogsOut() throws Exception {
        login("anna@example.com", "anna123");
        // User 1 is the account just logged in, so follow buttons are hidden and logout is shown.
        DashboardActivity profile = openProfile(1);
        assertEquals("Anna Petrova", text(profile, R.id.user_name));
        // The labels are Russian strings from the app's resources, with counts from the stub
        // server.
        assertEquals("Подписчики: 2", text(profile, R.id.user_followers));
        assertEquals("Подписки: 2", text(profile, R.id.user_following));
        assertEquals("Cooks for a family of four.", text(profile, R.id.user_about));
        ViewGroup extras = profile.findViewById(R.id.user_extras);
        // Each child of user_extras is a row holding a user_extra_value view; the first row holds
        // the city and the second a link.
        assertEquals("Moscow", ((TextView) extras.getChildAt(0).findViewById(R.id.user_extra_value)).getText().toString());
        extras.getChildAt(1).findViewById(R.id.user_extra_value).performClick();
        Intent link = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link is the stub server's base URL with "/api" replaced by "/people/anna".
        assertEquals(server.apiUrl().replace("/api", "/people/anna"), link.getDataString());
        assertFalse(profile.findViewById(R.id.user_button_subscribe).isShown());
        assertFalse(profile.findViewById(R.id.user_button_unsubscribe).isShown());

        profile.findViewById(R.id.user_button_recipes).performClick();
        Intent feed = shadowOf(profile).getNextStartedActivity();
        assertEquals(FeedListFragment.class.getName(), feed.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_CLASS_NAME));
        // The exact flag array, order included, must reach FeedListFragment inside the arguments
        // bundle.
        assertArrayEquals(new int[]{1, 2}, feed.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS)
                .getIntArray(FeedListFragment.EXTRA_FLAGS));

        profile.findViewById(R.id.user_button_logout).performClick();
        // Logout resets the user id to 0 and the session id to an empty string, not to null.
        assertEquals(0, EdaApplication.getRegistry().getCurrentUserId());
        assertEquals("", EdaApplication.getRegistry().getUserSessionId());
        Intent catalogue = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FilterDashboardActivity.class.getName(), catalogue.getComponent().getClassName());
        // Masking keeps only the two flags tested, so other flags on the intent don't fail the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                catalogue.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        AlarmManager alarms = (AlarmManager) profile.getSystemService(Context.ALARM_SERVICE);
        // A null next alarm means nothing is left scheduled after logout.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Follow and unfollow another user behind the delay dialog; the server keeps the choice. */
    @Test
    public void followsAndUnfollowsAnotherUser() throws Exception {
        login("anna@example.com", "anna123");
        // User 4 starts with no followers, and logout is hidden on another user's profile.
        final DashboardActivity profile = openProfile(4);
        assertEquals("Подписчики: 0", text(profile, R.id.user_followers));
        assertFalse(profile.findViewById(R.id.user_button_logout).isShown());
        profile.findViewById(R.id.user_button_subscribe).performClick();
        // The subscribe click shows a dialog first; the follower count only changes once that
        // dialog has closed.
        final AlertDialog delay = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(delay.isShowing());
        waitUntil(() -> !delay.isShowing());
        assertEquals("Подписчики: 1", text(profile, R.id.user_followers));
        assertTrue(profile.findViewById(R.id.user_button_unsubscribe).isShown());

        // A freshly built activity reloads the profile, so the unsubscribe button proves the
        // server kept the follow.
        DashboardActivity again = openProfile(4);
        assertTrue(again.findViewById(R.id.user_button_unsubscribe).isShown());
        again.findViewById(R.id.user_button_unsubscribe).performClick();
        // The latest dialog is the one the unsubscribe click opened.
        waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(openProfile(4).findViewById(R.id.user_button_subscribe).isShown());
    }

    @Test
    public void loggedOutFollowIsSentToLogin() throws Exception {
        DashboardActivity profile = openProfile(2);
        profile.findViewById(R.id.user_button_subscribe).performClick();
        // Without a session, follow starts AuthorizationActivity for a result instead of sending a
        // request.
        ShadowActivity.IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), login.intent.getComponent().getClassName());
    }

}
