/*
 * Uploads one recipe photo per intent and reports each stage as a notification and a local
 * broadcast. onHandleIntent reads the recipe id and name into fields, posts a begin notification
 * and registers itself with EventManager so that handleEvent turns progress events into progress
 * notifications. It then runs the upload, posts the outcome and deletes the local file. Both
 * notify methods read those fields, so they depend on onHandleIntent having set them for the
 * current intent. Every stage uses one notification id derived from the recipe id, so each
 * notification replaces the one before it.
 */
package ru.bribelia.eda.sevices;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.EventObject;

import org.json.JSONException;

import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.android.global.util.events.EventManager;
import ru.bribelia.android.global.util.events.IProgressUploadEventListener;
import ru.bribelia.android.global.util.events.ProgressEventObject;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.businesslayer.OnlinePhotoProvider;
import ru.bribelia.eda.helper.FileHelper;
import ru.bribelia.eda.helper.NotificationHelper;

public class PhotoUploadService  extends IntentService  implements IProgressUploadEventListener {
    public static final String TAG = "services.UploadService";
    public static final String EXTRA_RECIPE_ID = TAG + "_recipeId";
    public static final String EXTRA_RECIPE_NAME = TAG + "_recipeName";
    public static final String EXTRA_FILE_PATH = TAG + "_filePath";
    public static final String EXTRA_FILE_CONTENT_TYPE = TAG + "_contentType";
    public static final String FILE_CONTENT_TYPE_JPEG = "image/jpeg";

    public static final String ACTION_UPLOAD_PHOTO_MESSAGE = "ru.bribelia.eda.sevices.PhotoUploadService.message";
    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String EXTRA_MESSAGE_TEXT = "MESSAGE_TEXT";

    private long mRecipeId;
    private String mRecipeName;
    private Intent mRecipeIntent;

    /**
     * Always sets the content type to JPEG. The file path must not be null, because onHandleIntent
     * passes it to new File.
     */
    public static Intent getUploapPhotoIntent (Context context, long recipeId, String recipeName, String filePath) {
        return new Intent(context, PhotoUploadService.class)
                .putExtra(EXTRA_RECIPE_ID, recipeId)
                .putExtra(EXTRA_RECIPE_NAME, recipeName)
                .putExtra(EXTRA_FILE_PATH, filePath)
                .putExtra(EXTRA_FILE_CONTENT_TYPE, FILE_CONTENT_TYPE_JPEG);
    }

    public PhotoUploadService() {
        super(TAG);
    }

    /**
     * Called for progress events while the service is registered. The cast assumes every event
     * delivered here is a ProgressEventObject; any other type throws ClassCastException.
     */
    @Override
    public void handleEvent(EventObject event) {
        ProgressEventObject uploadEventObj = (ProgressEventObject) event;
        notifyUploadProgress((int) uploadEventObj.getPercentage());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing id defaults to 0, which also becomes the notification id.
        mRecipeId = intent.getLongExtra(EXTRA_RECIPE_ID, 0);
        mRecipeName = intent.getStringExtra(EXTRA_RECIPE_NAME);
        // Every notification of this upload opens this intent when tapped.
        mRecipeIntent = DashboardActivity.getRecipeIntent(getApplicationContext(), mRecipeId, true);

        notifyUploadState(UploadState.BEGIN);

        String contentType = intent.getStringExtra(EXTRA_FILE_CONTENT_TYPE);
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        File photo = new File(filePath);

        try {
            // Registered only for the length of the upload, so the service receives progress
            // events from it. The finally block unregisters the listener whatever the outcome.
            EventManager.getInstance().registerListener(this);
            OnlinePhotoProvider.getInstance().uploadRecipePhoto(mRecipeId, photo, contentType);
            notifyUploadState(UploadState.COMPLETE);
        } catch (BribeliaCancelException e) {
            // cancel
            notifyUploadState(UploadState.CANCEL);
        } catch (BribeliaApiException e) {
            e.printStackTrace();
            notifyUploadState(UploadState.FAIL);
        } catch (JSONException e) {
            e.printStackTrace();
            notifyUploadState(UploadState.UNHADLE);
        } finally {
            EventManager.getInstance().unregisterListener(this);
        }

        // Runs after a completed upload or after any of the three caught exceptions, so the photo
        // file is deleted whether or not the upload succeeded.
        FileHelper.deleteFile(photo);
    }

    private static Intent createUploadMessageIntent(int notificationID, String message) {
        Intent result = new Intent(PhotoUploadService.ACTION_UPLOAD_PHOTO_MESSAGE);
        result.putExtra(EXTRA_NOTIFICATION_ID, notificationID);
        result.putExtra(EXTRA_MESSAGE_TEXT, message);
        return result;
    }

    /**
     * Receivers register this filter with LocalBroadcastManager to get the notification id and
     * title of each state change.
     */
    public static IntentFilter createUploadMessageIntentFilter() {
        return new IntentFilter(ACTION_UPLOAD_PHOTO_MESSAGE);
    }


    /**
     * Each state's string resource is formatted with the recipe name as its only argument.
     */
    private enum UploadState {
        BEGIN(R.string.title_notification_upload_photo),
        PROGRESS(R.string.title_notification_upload_photo_progress),
        COMPLETE(R.string.title_notification_upload_photo_complete),
        CANCEL(R.string.title_notification_upload_photo_cancel),
        FAIL(R.string.title_notification_upload_photo_fail),
        UNHADLE(R.string.title_notification_upload_photo_unhandle);

        public final int messageResId;

        UploadState (int id) {
            messageResId = id;
        }
    }

    private void notifyUploadState(UploadState state) {
        // A null recipe name becomes an empty string before it is used as the format argument.
        String title = getString(state.messageResId, mRecipeName != null ? mRecipeName : "");
        Notification notification = NotificationHelper.createNotification(getApplicationContext(), mRecipeIntent, title, true);
        // The narrowing cast keeps only the low 32 bits. For example, recipe id 4294967297 gives
        // notification id 1, so recipes whose ids differ by a multiple of 2^32 share one
        // notification.
        int notificationID = (int) mRecipeId;
        NotificationHelper.notify(getBaseContext(), notificationID, notification);

        // Broadcast failures are logged and swallowed, so the notification already posted stays
        // and the upload flow goes on.
        try {
            LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(createUploadMessageIntent(notificationID, title));
        } catch (Throwable th) {
            ALog.e(TAG, "Unable to send local broadcast. Action: \"" + ACTION_UPLOAD_PHOTO_MESSAGE + "\" Text: \"" + title + "\" ErrorMessage: \"" + th.getMessage() + "\"");
            th.printStackTrace();
        }
    }

    /**
     * Posts a progress notification with the given percentage under the same id, so it replaces
     * the begin notification or the previous progress notification.
     */
    private void notifyUploadProgress(int process) {
        String title = getString(UploadState.PROGRESS.messageResId, mRecipeName);
        Notification notification = NotificationHelper.createProgressNotification(getApplicationContext(), mRecipeIntent, title, process, false);
        NotificationHelper.notify(getBaseContext(), (int) mRecipeId, notification);
    }


}
