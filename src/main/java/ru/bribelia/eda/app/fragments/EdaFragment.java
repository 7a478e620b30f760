/*
 * Supplies a fragment's full-screen stub (icon, message, retry button, spinning pending indicator)
 * and a loader base class that switches that stub as a single object loads. The set*Stub methods
 * pass fixed resource combinations to setStub, which leads to fillStub filling the inflated
 * layout. AppendLoader.execute cancels any running request, shows the loading state through
 * firstStartLoadBegin and keeps the Future from startTask. Each callback clears task and then
 * checks the shared mObject: while it is null an error or no-data stub is shown, otherwise
 * firstStartLoadComplete is called so content already on screen stays.
 */
package ru.bribelia.eda.app.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.fragment.BribeliaFragment;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.eda.R;

/**
 * T is the type of the single object the loader delivers into mObject.
 */
public class EdaFragment<T extends ObjectBase> extends BribeliaFragment {

    public static final String TAG = "fragments.EdaTabFragment";
    /**
     * Set only by AppendLoader.onSuccess; null means nothing usable has loaded, which decides
     * between a stub and firstStartLoadComplete in every callback.
     */
    protected T mObject;

    @Override
    protected void onAttachStub(LayoutInflater inflater, ViewGroup root, Bundle container) {
        inflater.inflate(R.layout.layout_stub, root, true);
    }

    @Override
    protected void fillStub(View stub, int idIconRes, String message, String buttonTitle, View.OnClickListener clickListener, boolean progressShow) {
        // Set icon
        boolean isIconPresent = idIconRes > 0;
        ImageView iconImageView = (ImageView) stub.findViewById(R.id.stub_icon);
        // An id of 0 or below means no icon, so setPendingStub's 0 hides the icon view instead of
        // loading an image.
        if (isIconPresent) {
            iconImageView.setImageResource(idIconRes);
        }
        ViewHelper.setBlockPresent(iconImageView, isIconPresent);
        // Set message
        boolean isMessagePresent = message != null;
        TextView messageTextView = (TextView) stub.findViewById(R.id.stub_message);
        if (isMessagePresent) {
            messageTextView.setText(message);
        } else {
            // Cleared rather than left alone so a reused stub never keeps the text of the previous
            // state.
            messageTextView.setText("");
        }
        // Set button
        boolean isSubmitPresent = clickListener != null;
        View submitButton = stub.findViewById(R.id.stub_submit);
        if (isSubmitPresent) {
            submitButton.setOnClickListener(clickListener);
        }
        ViewHelper.setBlockPresent(submitButton, isSubmitPresent);
        // Set pending
        View pendingImageView = stub.findViewById(R.id.stub_pending);
        // The rotation starts only while pending and is cleared otherwise, so a hidden indicator
        // does not keep animating.
        if (progressShow) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_right_infinite);
            pendingImageView.startAnimation(animation);
        } else {
            pendingImageView.clearAnimation();
        }
        ViewHelper.setBlockPresent(pendingImageView, progressShow);
    }

    @Override
    public void setPendingStub() {
        // The catch covers calls such as getString, which throws IllegalStateException when the
        // fragment is not attached to an activity; the stub is then left unchanged.
        try {
            setStub(getStub(), 0, null, null, null, true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNoDataStub() {
        try {
            setStub(getStub(), R.drawable.stub_no_data, getString(R.string.global_stub_message_no_data_default), null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setErrorStub() {
        try {
            // mRefreshAction becomes the button's listener, so the error stub offers a retry.
            setStub(getStub(), R.drawable.stub_common_error, getString(R.string.global_stub_message_error_default), getString(R.string.global_stub_submit_error_default), mRefreshAction, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNoConnectionStub() {
        try {
            setStub(getStub(), R.drawable.stub_common_error, getString(R.string.global_stub_message_no_connection_default), getString(R.string.global_stub_submit_no_connection_default), mRefreshAction, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected abstract class AppendLoader implements IQueryCallback {

        /**
         * Future of the request in flight; every callback and onCancel reset it to null.
         */
        public Future<?> task;

        @Override
        public Looper getLooper() {
            return null;
        }

        @Override
        public void onCancel() {
            task = null;
        }

        @Override
        public void onFail(RequestResult<?> result, Exception error) {
            task = null;
            // Stub updates are skipped once the fragment is detached.
            if (!isDetached()) {
                if (mObject == null) {
                    setErrorStub();
                } else {
                    firstStartLoadComplete();
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(RequestResult<?> result, Object loaded) {
            task = null;
            // Under erasure this cast only checks ObjectBase, so a value of another ObjectBase
            // subtype passes here and fails later where it is used as T.
            mObject = (T) loaded;
            // A null result also replaces any object loaded earlier, so a later failure will show
            // the error stub.
            if (mObject == null) {
                setNoDataStub();
            } else {
                firstStartLoadComplete();
            }
        }

        @Override
        public void unhandleStatus(RequestResult<?> result, int statusCode) {
            task = null;
            // Same choice as onFail: error stub only when nothing has been loaded yet.
            if (mObject == null) {
                setErrorStub();
            } else {
                firstStartLoadComplete();
            }
        }

        public abstract Future<?> startTask();

        public void execute() {
            // Cancelling first keeps at most one request started from this loader.
            cancel();
            firstStartLoadBegin();
            task = startTask();
        }

        public void cancel() {
            // Only an unfinished task is cancelled, with interruption; a finished one is left as
            // is.
            if (task != null && !task.isDone()) {
                task.cancel(true);
            }
        }
    }
}
