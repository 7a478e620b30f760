package ru.bribelia.eda;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.OnlinePhotoProvider;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does under Robolectric, pointed at a fresh stub server through the
 * registry's own preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();
        registry.preferenceApiUrl = server.apiUrl();
        registry.preferenceIdUrl = server.idUrl();
        registry.preferenceProtocol = "http://";
        registry.preferenceHostIdUrl = server.idHost();
        registry.saveCurrentPreferences();
    }

    /**
     * Robolectric keeps static fields from one test to the next: the businesslayer's provider singletons made in an
     * earlier test would still hold that test's registry and API accessor. Drops them, as a new process starts without.
     */
    @Before
    public void dropProviderSingletons() throws Exception {
        for (String file : new File(OnlinePhotoProvider.class.getResource("").toURI()).list()) {
            if (file.endsWith("Provider.class")) {
                ReflectionHelpers.setStaticField(Class.forName(OnlinePhotoProvider.class.getPackage().getName() + "."
                        + file.substring(0, file.length() - ".class".length())), "sInstance", null);
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in through the app's own sign-in screen and its e-mail form. */
    protected static AuthorizationActivity login(String email, String password) throws Exception {
        final AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class,
                AuthorizationActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        waitUntil(() -> activity.findViewById(R.id.global_native_auth_submit) != null);
        ((TextView) activity.findViewById(R.id.global_native_auth_login)).setText(email);
        ((TextView) activity.findViewById(R.id.global_native_auth_password)).setText(password);
        activity.findViewById(R.id.global_native_auth_submit).performClick();
        waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /** Runs the main looper until the condition holds, as the UI thread would while requests run. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
