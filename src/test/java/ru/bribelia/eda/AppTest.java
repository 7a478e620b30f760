package ru.bribelia.eda;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ru.bribelia.android.global.businesslayer.provider.offline.OfflineQueryExecutor;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.BribeliaApiAccessor;
import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.app.fragments.RecipeTabFragment;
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
        // Dropped before the server starts, so no singleton keeps an earlier test's accessor or
        // address.
        dropProviders();
        server = StubServer.start();
        EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();
        registry.preferenceApiUrl = server.apiUrl();
        registry.preferenceIdUrl = server.idUrl();
        registry.preferenceProtocol = "http://";
        registry.preferenceHostIdUrl = server.idHost();
        // Saved so the app reads the stub's addresses from its preferences, as it does in normal
        // use.
        registry.saveCurrentPreferences();
    }

    /** Lets every call of the app end first, so none runs on into the next test. */
    @After
    public void stopServer() throws Exception {
        waitForCalls();
        server.stop();
    }

    /** Waits until no thread of the app is in a server call. */
    protected static void waitForCalls() throws Exception {
        // A thread counts as busy while any frame of its stack belongs to BribeliaApiAccessor.
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(BribeliaApiAccessor.class.getName()))));
    }

    /**
     * The app's data providers (ru.bribelia.eda.businesslayer) are singletons holding the accessors of the
     * Application they were made under, which Robolectric replaces for every test, and the query executors' queues
     * may still hold an earlier test's requests: drop them.
     */
    private static void dropProviders() throws Exception {
        List<Class<?>> classes = new ArrayList<>(Arrays.asList(OnlineQueryExecutor.class, OfflineQueryExecutor.class));
        // The path is relative to the working directory, so tests must run from the module root
        // after compilation.
        for (File file : new File("target/classes/ru/bribelia/eda/businesslayer").listFiles((dir, name) -> name.endsWith(".class"))) {
            // Loaded without static initializers, so no class is initialized just to have its
            // instance dropped.
            classes.add(Class.forName("ru.bribelia.eda.businesslayer." + file.getName().replace(".class", ""), false, AppTest.class.getClassLoader()));
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                // Only static fields named sInstance are cleared; other static state is left as it
                // is.
                if (field.getName().equals("sInstance") && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Logs in through the app's own sign-in screen and its e-mail form. */
    protected static AuthorizationActivity login(String email, String password) throws Exception {
        ShadowToast.reset(); // an earlier screen's toast would end the wait below at once
        final AuthorizationActivity activity = Robolectric.buildActivity(AuthorizationActivity.class,
                AuthorizationActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get();
        // The submit button shows that the e-mail form is on screen before it is filled.
        waitUntil(() -> activity.findViewById(R.id.global_native_auth_submit) != null);
        ((TextView) activity.findViewById(R.id.global_native_auth_login)).setText(email);
        ((TextView) activity.findViewById(R.id.global_native_auth_password)).setText(password);
        activity.findViewById(R.id.global_native_auth_submit).performClick();
        // Ends on either outcome, the screen finishing or any toast, so callers check which one
        // happened.
        waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /** The text of the view, or "" while the screen has no such view. */
    protected static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns "" instead of null so that length checks work before the view exists.
        return view == null ? "" : view.getText().toString();
    }

    /** The sliding menu's row whose caption reads so, or null. */
    protected static View menuItem(Activity activity, int caption) {
        return menuItem(activity, activity.getString(caption));
    }

    protected static View menuItem(Activity activity, String caption) {
        ViewGroup menu = activity.findViewById(R.id.view_scroller);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // A row is either a TextView itself or holds one with the caption id.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.item_dashboard_caption);
            if (text != null && caption.contentEquals(text.getText())) {
                return row;
            }
        }
        return null;
    }

    /** Opens a user's profile and waits until it shows the user. */
    protected static DashboardActivity openProfile(long userId) throws Exception {
        final DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getUserIntent(RuntimeEnvironment.getApplication(), userId)).setup().get();
        // A non-empty name means the profile data has arrived and been shown.
        waitUntil(() -> text(activity, R.id.user_name).length() > 0);
        return activity;
    }

    /** Opens a recipe page and waits until its three tabs are built. */
    protected static DashboardActivity openRecipe(Intent intent) throws Exception {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        waitForTabs(activity);
        return activity;
    }

    protected static void waitForTabs(FragmentActivity activity) throws Exception {
        waitUntil(() -> {
            RecipeTabFragment recipe = (RecipeTabFragment) activity.getSupportFragmentManager().findFragmentByTag(RecipeTabFragment.TAG);
            // Three tabs mean the recipe has loaded and its pages are built.
            return recipe != null && recipe.getAdapter() != null && recipe.getAdapter().getCount() == 3;
        });
    }

    /** Runs the main looper until the condition holds, as the UI thread would while requests run. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The test fails after 15 seconds without the condition.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The test runs on the main thread, so queued UI tasks, such as request callbacks, run
            // only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background request threads time to progress between checks.
            Thread.sleep(10);
        }
    }
}
