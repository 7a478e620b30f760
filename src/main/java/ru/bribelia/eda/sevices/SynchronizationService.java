/*
 * Starts an asynchronous synchronization through SynchronizeProvider each time an intent arrives.
 * It also implements both progress listener interfaces, but its event handler does nothing.
 */
package ru.bribelia.eda.sevices;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.util.EventObject;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.android.global.util.events.IProgressDownloadEventListener;
import ru.bribelia.android.global.util.events.IProgressUploadEventListener;
import ru.bribelia.eda.businesslayer.SynchronizeProvider;

public class SynchronizationService extends IntentService implements IProgressUploadEventListener, IProgressDownloadEventListener {
    public static final String TAG = "services.SynchronizationService";

    public SynchronizationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ALog.d(TAG, "Intent received");
        // Every callback method is empty and getLooper returns null. Nothing in this service
        // reacts to success, failure, cancellation or an unhandled status of the sync.
        SynchronizeProvider.getInstance().synchronizeAsync(new IQueryCallback() {
            @Override
            public void onSuccess(RequestResult<?> code, Object successData) {
            }

            @Override
            public void onFail(RequestResult<?> code, Exception ex) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void unhandleStatus(RequestResult<?> code, int status) {
            }

            @Override
            public Looper getLooper() {
                return null;
            }
        });
    }

    /**
     * Ignores upload and download progress events alike.
     */
    @Override
    public void handleEvent(EventObject event) {

    }
}
