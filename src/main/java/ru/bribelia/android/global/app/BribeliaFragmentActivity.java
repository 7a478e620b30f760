/*
 * Base fragment activity with two helpers for placing a fragment into a container view, plus an
 * empty onEvent that subclasses override to react to events from their fragments.
 */
package ru.bribelia.android.global.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Базовый класс активити
 * 
 */
public class BribeliaFragmentActivity extends FragmentActivity implements IBribeliaActivity {
    public static final String TAG = "global.app.BribeliaFragmentActivity";
	/**
	 * Код запроса о перезагрузке ленты
	 */
	public static final int REQUEST_CODE_CHANGED = 10001;
	public static final int REQUEST_CODE_AUTHORIZATION = 10002;
	
	/**
	 * Adds without a back-stack entry, so Back does not remove the fragment, and calling this
	 * twice on one container layers both fragments.
	 */
	protected void setFragment(int layoutId, Fragment fragment, String tag) {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.add(layoutId, fragment, tag);
		ft.commit();
	}
	
	protected void replaceFragment(int layoutId, Fragment fragment, String tag) {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.replace(layoutId, fragment, tag);
		// Recording the replace on the back stack lets Back restore the previous fragment.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onEvent(Fragment sender, Bundle args) {
	}
}
