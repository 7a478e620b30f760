package ru.bribelia.android.global.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Приём событий от фрагментов активити
 * 
 */
public interface IBribeliaActivity {
	public void onEvent(Fragment sender, Bundle args);
}
