/*
 * Shows the splash layout for SPLASHSCREEN_DELAY, 3000 ms, then calls splashscreenIsCompleted on
 * the host activity, which must implement ILauncher. The elapsed time is written to the saved
 * state and read back into mTimeDelayed. refreshData schedules a Timer for only the remaining part
 * of the delay, or calls the host at once when nothing remains. onPause cancels the timer so that
 * a later refreshData can schedule it again.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import ru.bribelia.android.global.fragment.BribeliaFragment;
import ru.bribelia.eda.R;

public class SplashscreenFragment extends BribeliaFragment {

    /**
     * Implemented by the host activity; called when the splash delay has run out.
     */
    public interface ILauncher {
        void splashscreenIsCompleted();
    }

    public static final String TAG = "fragments.SplashscreenFragment";

    /**
     * Время показа заставки
     */
    public static final int SPLASHSCREEN_DELAY = 3000;

    public static final String EXTRA_STATE = TAG + "_state";

    /**
     * Время паузы, которое прошло
     */
    public static final String EXTRA_TIME_DELAYED = TAG + "_timeDelayed";

    public static final long DEFAULT_TIME_DELAYED = 0;

    private long mStartedTime;

    private long mTimeDelayed;

    /**
     * Таймер
     */
    private Timer mTimer;

    private ILauncher mLauncher;

    public static SplashscreenFragment newInstance(Bundle extras) {
        final SplashscreenFragment fragment = new SplashscreenFragment();
        fragment.setArguments(extras);
        return fragment;

    }

    @Override
    protected void initializeFieldsAndData(Bundle extras, boolean isFromSavedState) {
        super.initializeFieldsAndData(extras, isFromSavedState);

        // 0 when nothing was saved, so a fresh start waits the full delay.
        mTimeDelayed = extras.getLong(EXTRA_TIME_DELAYED, DEFAULT_TIME_DELAYED);

        setRetainInstance(true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);

        outState.putLong(EXTRA_TIME_DELAYED, System.currentTimeMillis() - mStartedTime);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement ILauncher.
        mLauncher = (ILauncher) activity;
    }

    @Override
    protected void onAttachLayout(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        inflater.inflate(R.layout.layout_splashscreen, parent, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first-start state is completed as soon as the view exists, without waiting for the
        // delay.
        firstStartLoadComplete();
    }

    /**
     * Загрузка данных
     */
    @Override
    public void refreshData() {
        super.refreshData();

        // Example: with 1200 ms already elapsed, 1200 is below 3000, so the timer fires after 3000
        // - 1200 = 1800 ms; 3000 ms or more skips the timer.
        if (mTimeDelayed < SPLASHSCREEN_DELAY) {
            // время ожидания ещё не вышло
            if (mTimer == null) {
                // загружаем только, когда таймер ещё не назначен
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own background thread, so the call to the
                        // host is posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLauncher.splashscreenIsCompleted();
                            }
                        });
                    }
                }, SPLASHSCREEN_DELAY - mTimeDelayed);
            }
        } else {
            // время ожидания уже вышло
            mLauncher.splashscreenIsCompleted();
        }
    }

    @Override
    public void onPause() {
        // отменяем таймер
        if (mTimer != null) {
            // cancel drops the pending task, and nulling the field lets refreshData schedule a new
            // one. That one again waits SPLASHSCREEN_DELAY - mTimeDelayed, since pausing does not
            // update mTimeDelayed.
            mTimer.cancel();
            mTimer = null;
        }

        super.onPause();
    }

}
