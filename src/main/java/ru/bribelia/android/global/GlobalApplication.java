/*
 * Base Android application class that builds process-wide singletons during onCreate and hands
 * them out through static getters, which return null until onCreate has run. onCreate first
 * records whether the package is debuggable. It then asks the subclass for the registry and the
 * offline data accessor, creates the online accessor, and lets the subclass set up the image
 * loader. Analytics state is static, so the tracker and the metrica flag are shared across the
 * whole process.
 */
package ru.bribelia.android.global;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yandex.metrica.YandexMetrica;

import ru.bribelia.android.global.datalayer.BribeliaApiAccessor;
import ru.bribelia.android.global.datalayer.OfflineDataAccessor;

/**
 * Базовый класс приложения
 * 
 */
public abstract class GlobalApplication extends MultiDexApplication {
	private static GlobalRegistry sGlobalRegistry;
	private static OfflineDataAccessor sOfflineDataAccessor;
	private static BribeliaApiAccessor sOnlineDataAccessor;
	public static boolean isDebugable = false;
	private String PROPERTY_ID = null;
	
	public GlobalApplication() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Tests the FLAG_DEBUGGABLE bit of the installed package; if the lookup throws, the
			// exception is only printed and isDebugable keeps its previous value, false at start.
			isDebugable = ( 0 != ( getPackageManager().getApplicationInfo(getPackageName(), 0 ).flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The registry must be created first because the default initOnlineDataAccessor reads it
		// through getRegistry(); moving this line later would give the online accessor a null
		// registry.
		sGlobalRegistry = initRegistry();
		sOfflineDataAccessor = initOfflineDataAccessor();
		sOnlineDataAccessor = initOnlineDataAccessor();
		initImageLoader();
		
		initGoogleAnalytics(PROPERTY_ID, this);
	}
	
	public static final GlobalRegistry getRegistry() {
		return sGlobalRegistry;
	}

	public static final OfflineDataAccessor getOfflineDataAccessor() {
		return sOfflineDataAccessor;
	}

	public static final BribeliaApiAccessor getOnlineDataAccessor() {
		return sOnlineDataAccessor;
	}

abstract protected GlobalRegistry initRegistry();
abstract protected OfflineDataAccessor initOfflineDataAccessor();
abstract protected void initImageLoader();
	/**
	 * The default wraps the registry that onCreate has just stored; subclasses may override it to
	 * supply a different accessor.
	 */
	protected BribeliaApiAccessor initOnlineDataAccessor() {
		return new BribeliaApiAccessor(getRegistry(), null);
	}
    
    public static void initGoogleAnalytics(String PROPERTY_ID, Context c) {
    	// A null property ID skips setup entirely, so getTracker() keeps returning null.
    	if (PROPERTY_ID != null) {
            mTracker = GoogleAnalytics.getInstance(c).newTracker(PROPERTY_ID);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
    	}
    }

    public static void initYandexMetrica(Application app, String ID) {
        // metricaWasInit makes activation happen at most once per process; a null ID neither
        // activates nor sets the flag, so a later call with a real ID still works.
        if (ID != null && ! metricaWasInit) {
	        metricaWasInit = true;
        	YandexMetrica.activate(app.getApplicationContext(), ID);
        	YandexMetrica.enableActivityAutoTracking(app); 
        }
    }
    private static boolean metricaWasInit = false;

    static synchronized public Tracker getTracker() {
        return mTracker;
    }

    private static Tracker mTracker;
	
	protected ImageLoaderConfiguration getImageLoaderConfiguration() {
		// Default display options clear the target view before loading and cache images in memory
		// and on disc; the weak memory cache lets the garbage collector drop cached bitmaps.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading()
				.cacheInMemory()
				.cacheOnDisc()
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.memoryCache(new WeakMemoryCache())
	        	.defaultDisplayImageOptions(defaultOptions)
	        	.enableLogging()
				.build();

	    return config;
	}
}
