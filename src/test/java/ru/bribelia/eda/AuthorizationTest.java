package ru.bribelia.eda;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.auth.AuthorizationController;
import ru.bribelia.android.auth.authenticators.AuthenticatorFactory;
import ru.bribelia.android.auth.loaders.AuthenticatorLoader;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.OfflineUserProvider;
import ru.bribelia.eda.sevices.SynchronizationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen, its e-mail form, the social buttons and the web login. */
public class AuthorizationTest extends AppTest {

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        AuthorizationActivity activity = login("anna@example.com", "anna123");
        EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();
        assertEquals(1, registry.getCurrentUserId());
        assertEquals("Anna Petrova", registry.getCurrentUser().name);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getString(R.string.text_toast_user_authorization_success), ShadowToast.getTextOfLatestToast());
        // the new user is stored, a full sync starts and the 5-minute alarm is armed
        assertEquals("Anna Petrova", OfflineUserProvider.getInstance().getBase(1).name);
        assertEquals(SynchronizationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(300000L, alarm.getIntervalMs());
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServiceError() throws Exception {
        AuthorizationActivity activity = login("anna@example.com", "wrong");
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.global_native_auth_submit));
        assertEquals(0, EdaApplication.getRegistry().getCurrentUserId());
        // the form's "problems signing in" link writes to support
        ViewGroup form = (ViewGroup) activity.findViewById(R.id.global_native_auth_submit).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** A different user than the last one drops the local database; the same user again keeps it and starts no full sync. */
    @Test
    public void newUserDropsTheDatabaseTheSameUserKeepsIt() throws Exception {
        login("anna@example.com", "anna123");
        relogin("boris@example.com", "boris123");
        assertEquals("", OfflineUserProvider.getInstance().getBase(1).name); // no row: an empty user
        assertEquals("Boris Ivanov", OfflineUserProvider.getInstance().getBase(2).name);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        relogin("boris@example.com", "boris123");
        assertEquals(2, EdaApplication.getRegistry().getCurrentUserId());
        assertEquals("Boris Ivanov", OfflineUserProvider.getInstance().getBase(2).name);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Facebook, Twitter, VK and Google (Play services answer "not available") all open the web login
     * at the address mconfig gave; a denied login returns to the form, a successful one signs in.
     */
    @Test
    public void socialButtonsOpenTheWebLogin() throws Exception {
        String[] services = {"facebook", "twitter", "vkontakte", "google"};
        AuthorizationActivity activity = null;
        WebView web = null;
        for (int i = 0; i < services.length; i++) {
            activity = openSignIn();
            ((ViewGroup) activity.findViewById(R.id.global_native_auth_btns_wrapper)).getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            web = activity.findViewById(R.id.webview);
            assertEquals(server.idUrl() + "/web/" + services[i], shadowOf(web).getLastLoadedUrl());
            assertNull(activity.findViewById(R.id.global_native_auth_submit));
            if (i == 0) {
                browse(web, server.idUrl() + "/web/deny", null);
                shadowOf(Looper.getMainLooper()).idle();
                assertNotNull(activity.findViewById(R.id.global_native_auth_submit));
            }
        }
        browse(web, server.idUrl() + "/web/login", "email=boris%40example.com&password=boris123");
        final AuthorizationActivity last = activity;
        waitUntil(last::isFinishing);
        assertEquals(2, EdaApplication.getRegistry().getCurrentUserId());
    }

    /** A second load of the sign-in services while the first runs starts no new request. */
    @Test
    public void servicesLoadOnceWhileTheFirstLoadRuns() throws Exception {
        AuthorizationActivity activity = openSignIn();
        List<AuthenticatorFactory.Services> services = Arrays.asList(AuthenticatorFactory.Services.BRIBELIA_ID);
        AuthorizationController controller = new AuthorizationController(activity, services, activity, R.id.content_wrapper);
        AuthenticatorLoader loader = new AuthenticatorLoader(activity, controller, controller, services);
        loader.appendData();
        Future<?> running = loader.task;
        loader.appendData();
        assertNotNull(running);
        assertSame(running, loader.task);
        waitUntil(() -> loader.authenticators != null);
    }

    /** Ends the session as logout does, then signs in again (login waits for a toast, so the last one is cleared). */
    private static void relogin(String email, String password) throws Exception {
        EdaApplication.getRegistry().resetUserSession();
        ShadowToast.reset();
        login(email, password);
    }

    private static AuthorizationActivity openSignIn() throws Exception {
        final AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class,
                AuthorizationActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitUntil(() -> activity.findViewById(R.id.global_native_auth_submit) != null);
        return activity;
    }

    /** Does what the WebView's engine would: sends the page's request and reports the redirect it starts. */
    private static void browse(WebView web, String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
    }
}
