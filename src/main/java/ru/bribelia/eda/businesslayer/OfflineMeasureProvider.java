/*
 * Gives offline access to the measure table, with synchronous and background inserts of
 * MeasureBase objects. insertAsync wraps the same insert in a QueryRunnable bound to the caller's
 * IQueryCallback. It hands the runnable to executeQuery and returns the Future that call gives
 * back.
 */
package ru.bribelia.eda.businesslayer;

import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.eda.businesslayer.objects.MeasureBase;

public class OfflineMeasureProvider extends OfflineDataProvider<MeasureBase> {

    public static final String TAG = "businesslayer.OfflineMeasureProvider";

    private static volatile OfflineMeasureProvider sInstance = null;

    public static OfflineMeasureProvider getInstance() {
        OfflineMeasureProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OfflineMeasureProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OfflineMeasureProvider();
                }
            }
        }
        return localInstance;
    }

    public OfflineMeasureProvider() {
        super("measure");
    }

    /**
     * Inserts into the measure table through the base class insert and passes its result on to the
     * caller.
     */
    public boolean insert(MeasureBase measure) {
        return insert("measure", measure);
    }

    public Future<?> insertAsync(final MeasureBase measure, IQueryCallback callback) {
        OnlineQueryExecutor.QueryRunnable<Boolean> runnable = new OnlineQueryExecutor.QueryRunnable<Boolean>(callback) {

            @Override
            protected Boolean execute() throws Exception {
                // The qualified this names the enclosing provider rather than the runnable, so the
                // synchronous insert(MeasureBase) above is the one called.
                return OfflineMeasureProvider.this.insert(measure);
            }
        };
        return executeQuery(runnable);
    }
}
