package ru.bribelia.eda;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.bribelia.android.global.GlobalRegistry;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.FilterDashboardActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The API session handshake and a failed session renewal. */
public class ApiSessionTest extends AppTest {

    /** The server forgets the session: the call asks for a new one, which is renewed with the user's key and retried. */
    @Test
    public void expiredSessionIsRenewedAndTheCallRetried() throws Exception {
        login("anna@example.com", "anna123");
        GlobalRegistry registry = EdaApplication.getRegistry();
        String session = registry.getSessionId();
        // With false only the session is forgotten; the sign-in key can still renew it.
        server.expireSessions(false);
        DashboardActivity profile = openProfile(2);
        // A new session id shows the renewal ran, and the user id shows the same user stayed
        // signed in.
        assertNotEquals(session, registry.getSessionId());
        assertEquals(1, registry.getCurrentUserId());
        // the server still knows the viewer: Anna follows Boris
        assertTrue(profile.findViewById(R.id.user_button_unsubscribe).isShown());
    }

    /** The server no longer knows the sign-in key: the session is reset, the catalogue opens, the call runs anonymously. */
    @Test
    public void failedRenewalResetsTheSessionAndReturnsToTheCatalogue() throws Exception {
        login("anna@example.com", "anna123");
        GlobalRegistry registry = EdaApplication.getRegistry();
        // With true the sign-in key is forgotten as well, so the renewal fails.
        server.expireSessions(true);
        DashboardActivity profile = openProfile(2);
        assertEquals(0, registry.getCurrentUserId());
        // After the reset the user session is empty, not null.
        assertEquals("", registry.getUserSessionId());
        Intent catalogue = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FilterDashboardActivity.class.getName(), catalogue.getComponent().getClassName());
        // The subscribe button shows that the profile call ran without a signed-in viewer.
        assertTrue(profile.findViewById(R.id.user_button_subscribe).isShown());
    }

}
