/*
 * Runs the app once under Robolectric with native graphics to show what a screen looks like. It
 * builds the target activity either from the screen property or from the intent the splash screen
 * records, then waits for both loading placeholders to vanish. Afterwards it walks the view tree
 * depth-first printing visible texts and renders the decor view into a PNG.
 */
package ru.bribelia.eda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.SplashscreenActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): does the host's part only. Starts the stub server and points the app at
 * it (AppTest), launches the launcher and follows it to the next screen, or starts the screen named by
 * -Dscreen=recipe:ID | user:ID | ingredient:ID instead; then prints the screen's visible texts and writes
 * target/screen.png. Not part of the normal test run (surefire excludes it).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // An unset property gives "", which splits into one part, so screenIntent returns null and
        // the splash path is taken.
        Intent intent = screenIntent(System.getProperty("screen", ""));
        if (intent == null) {
            final ActivityController<SplashscreenActivity> splash = Robolectric.buildActivity(SplashscreenActivity.class).setup();
            // The splash finishes itself after starting the next screen, so once it is finishing
            // its recorded intent can be read.
            waitUntil(() -> splash.get().isFinishing());
            intent = shadowOf(splash.get()).getNextStartedActivity();
            // The splash is torn down so only the target screen stays alive.
            splash.pause().stop().destroy();
        }
        @SuppressWarnings("unchecked")
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        final View decor = screen.get().getWindow().getDecorView();
        // A placeholder that is missing or hidden both count as gone, so screens without
        // placeholders pass at once.
        waitUntil(() -> !shown(decor, R.id.stub_pending) && !shown(decor, R.id.stub_item_pending));

        System.out.println("=== " + intent.getComponent().getShortClassName() + " ===");
        printTexts(decor);
        // The decor size follows the @Config qualifiers: 360 by 640 dp at hdpi's 1.5 scale.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist.
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath() + " ===");
        screen.pause().stop().destroy();
    }

    private static Intent screenIntent(String screen) {
        // "recipe:42" gives two parts; "recipe:" loses its empty tail and falls back to the splash
        // path, and a non-numeric id throws NumberFormatException.
        String[] parts = screen.split(":");
        if (parts.length != 2) {
            return null;
        }
        long id = Long.parseLong(parts[1]);
        switch (parts[0]) {
            case "recipe":
                return DashboardActivity.getRecipeIntent(RuntimeEnvironment.getApplication(), id, true);
            case "user":
                return DashboardActivity.getUserIntent(RuntimeEnvironment.getApplication(), id);
            case "ingredient":
                return DashboardActivity.getIngredientIntent(RuntimeEnvironment.getApplication(), id);
            default:
                throw new IllegalArgumentException("screen: recipe:ID, user:ID or ingredient:ID");
        }
    }

    private static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        return view != null && view.isShown();
    }

    private static void printTexts(View view) {
        // Hidden subtrees and views clipped fully off screen are skipped along with all their
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Buttons are TextViews too, so their labels print; whitespace-only texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
