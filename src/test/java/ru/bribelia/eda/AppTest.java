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

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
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

    @After
    public void stopServer() throws Exception {
        server.stop();
        dropSingletons();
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

    /**
     * Robolectric keeps static fields from test to test, so the app's singletons (static sInstance) would hold this
     * test's application, accessors and registry in the next: drop them, so the next application makes its own.
     */
    private static void dropSingletons() throws Exception {
        ClassLoader loader = AppTest.class.getClassLoader();
        Path root = Paths.get(loader.getResource("ru/bribelia/eda/app/EdaApplication.class").toURI()).getParent()
                .getParent().getParent().getParent().getParent();
        try (Stream<Path> files = Files.walk(root.resolve("ru"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                for (Field field : Class.forName(name, false, loader).getDeclaredFields()) {
                    if (field.getName().equals("sInstance") && Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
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
