/*
 * Base activity that ties each screen's lifecycle to Flurry analytics sessions and to a shared
 * foreground flag in the registry. onStart opens a session and onStop closes it, logging any
 * failure instead of throwing. onResume and onPause toggle the flag, and when one screen opens
 * another the first pauses before the second resumes, so the flag reads false only briefly.
 */
package ru.bribelia.eda.app;

import com.flurry.android.FlurryAgent;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.util.ALog;

public class EdaFragmentActivity extends BribeliaFragmentActivity {

    /**
     * Read once when the class loads, so the application registry must exist before any subclass
     * is first used, and the cast fails unless it is an EdaRegistry.
     */
    private final static EdaRegistry sRegistry = (EdaRegistry) EdaApplication.getRegistry();

    private final static String FLURRY = "YOUR_FLURRY_API_KEY";

    @Override
    protected void onStart() {
        super.onStart();
        try {
            FlurryAgent.setCaptureUncaughtExceptions(true);
            FlurryAgent.onStartSession(this, FLURRY);

        } catch (Exception e) {
            ALog.e("global.app.BribeliaFragmentActivity", "Start flurry session error: " + e);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        sRegistry.setIsAppInForeground(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sRegistry.setIsAppInForeground(true);
    }

    @Override
    protected void onStop() {
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            ALog.e("global.app.BribeliaFragmentActivity", "End flurry session error: " + e);
        }
        super.onStop();
    }
}
