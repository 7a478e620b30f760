/*
 * Application entry point that sets up process-wide services around the base class's own onCreate:
 * vote helpers, debugging and logging, storage paths, fonts, periodic sync, analytics and a photo
 * upload receiver. Static fields expose the vote tools and storage paths to the rest of the app.
 * Overridden init hooks supply the registry, the offline and online data accessors and the image
 * loader. The online accessor builds its query cache on the offline accessor's database.
 */
package ru.bribelia.eda.app;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.zalvotix.ads.AdManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.GlobalRegistry;
import ru.bribelia.android.global.datalayer.BribeliaApiAccessor;
import ru.bribelia.android.global.datalayer.OfflineDataAccessor;
import ru.bribelia.android.global.datalayer.QueryCacheProvider;
import ru.bribelia.android.global.tool.VoteTool;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.eda.R;
import ru.bribelia.eda.datalayer.EdaOfflineDataAccessor;
import ru.bribelia.eda.helper.FileHelper;
import ru.bribelia.eda.helper.GoogleAdvertisingIdProvider;
import ru.bribelia.eda.sevices.PhotoUploadService;
import ru.bribelia.eda.utils.FontsHolder;
import ru.bribelia.eda.utils.VoteUtil;
import ru.bribelia.eda.utils.VoteWrapper;

import timber.log.Timber;

public class EdaApplication extends GlobalApplication {

    public final static String TAG = "app.EdaApplication";
    /**
     * These paths are assigned by initStorage during onCreate and stay null until it runs.
     */
    public static String externalStoragePath;
    public static String imageStoragePath;
    public static String externalTempPath;
    public static String externalAppStoragePath;
    public static String cacheStoragePath;
    public static String logFilePath;
    /**
     * Two VoteTool implementations are kept side by side and assigned first in onCreate.
     */
    private static VoteTool mVoteUtil;
    private static VoteTool mVoteTool;

    public static VoteTool getVoteUtil() {
        return mVoteUtil;
    }
    public static VoteTool getVoteTool() {
        return mVoteTool;
    }

    @Override
    public void onCreate() {

        initVote();

        Stetho.initializeWithDefaults(this);

        GoogleAdvertisingIdProvider.initialize(this);

        // Debug builds log through Timber's DebugTree; other builds discard log output and report
        // crashes through Crashlytics.
        if (isDebugable) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new IgnoreTree());
            Fabric.with(this, new Crashlytics());
        }

        // The storage paths are assigned before super.onCreate, so they are already set when the
        // base class's setup runs.
        initStorage();

        super.onCreate();

        FontsHolder.initializeFontsHolder(getApplicationContext());

        // Runs after super.onCreate and checks the registry for null itself.
        initSynchronization();

        initGoogleAnalytics(getResources().getString(R.string.ga_trackingId), this);
        initYandexMetrica(this, getResources().getString(R.string.yandex_app_key));

        // The receiver is registered on the local broadcast manager once each time the application
        // is created.
        LocalBroadcastManager.getInstance(this).registerReceiver(new PhotoUploaderBroadcastReceiver(),
                PhotoUploadService.createUploadMessageIntentFilter());
    }

    protected void initVote() {
        mVoteUtil = new VoteUtil(this);
        mVoteTool = new VoteWrapper(this);
    }

    @Override
    protected void initImageLoader() {
        ImageLoaderConfiguration config = getImageLoaderConfiguration();

        ImageLoader.getInstance().init(config);

        // The context is read through the registry, so the registry must exist when this hook
        // runs.
        Context context = getRegistry().getApplicationContext();

        String imageUrl = context.getString(R.string.config_resizer_url);

        BitmapLoader.getInstance().initialize(imageUrl, null);
    }

    @Override
    protected GlobalRegistry initRegistry() {
        return new EdaRegistry(this);
    }

    @Override
    protected OfflineDataAccessor initOfflineDataAccessor() {
        return new EdaOfflineDataAccessor(this);
    }

    @Override
    protected BribeliaApiAccessor initOnlineDataAccessor() {

        // Depends on getOfflineDataAccessor, so the offline accessor must already be initialized.
        QueryCacheProvider queryCacheProvider = new QueryCacheProvider(getOfflineDataAccessor().getDatabase());

        return new BribeliaApiAccessor(getRegistry(), queryCacheProvider);
    }

    private void initStorage() {
        externalAppStoragePath = FileHelper.getExternalPrivateStorage(this);
        externalStoragePath = FileHelper.getExternalPublicStorage();
        // Subpaths are appended directly, so a base of /a/b/ gives /a/b/files/temp/; the base must
        // end with a separator.
        externalTempPath = externalAppStoragePath + "files/temp/";
        imageStoragePath = externalAppStoragePath + "files/img/";
        logFilePath = externalStoragePath + "log/log";

        // Falls back to the internal cache directory when no external storage directory is
        // reported, adding a trailing slash to match the other paths.
        if (Environment.getExternalStorageDirectory() != null) {
            cacheStoragePath = externalAppStoragePath + "cache/";
        } else {
            cacheStoragePath = getCacheDir().getAbsolutePath() + "/";
        }
    }

    private void initSynchronization() {
        // Sync is scheduled only when a registry exists and the current user id is nonzero.
        if (getRegistry() != null && getRegistry().getCurrentUserId() != 0) {
            SynchronizeBroadcastReceiver.setup(getApplicationContext(),
                    300000L);
        }
    }

    protected void initZalvoTix() {
        AdManager.getInstance().initialize(this);
        // Right after initialization, ads are told not to access personal data.
        AdManager.getInstance().setAccessToPersonalData(AdManager.AccessRule.NO_ACCESS);
    }

    // Release builds drop all log output
    private static class IgnoreTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
        }
    }
}
