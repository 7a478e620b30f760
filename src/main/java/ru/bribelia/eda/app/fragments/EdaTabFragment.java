/*
 * Supplies a tab fragment's full-screen stub and a loader base that loads one object into mObject,
 * the same way as EdaFragment but built on SimpleQueryLoader. fillStub shows or hides the icon,
 * message, retry button and spinning indicator from its arguments. AppendLoader.execute cancels
 * the previous task, calls firstStartLoadBegin and stores the task from createAndStartTask. Each
 * callback first runs the SimpleQueryLoader callback, then shows a no-data or error stub while
 * mObject is null, or calls firstStartLoadComplete otherwise.
 */
package ru.bribelia.eda.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.SimpleQueryLoader;
import ru.bribelia.android.global.fragment.BribeliaTabFragment;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.eda.R;

public class EdaTabFragment<T extends ObjectBase> extends BribeliaTabFragment {

    public static final String TAG = "fragments.EdaTabFragment";
    /**
     * Written only in AppendLoader.onSuccess; null means nothing has loaded yet, so failures show
     * the error stub instead of keeping content.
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
        // A positive id shows the icon; 0 or less hides it.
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
            // Clearing the text stops a reused stub from keeping an earlier message.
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
        // The spinner animates only while shown and is cleared otherwise.
        if (progressShow) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_right_infinite);
            pendingImageView.startAnimation(animation);
        } else {
            pendingImageView.clearAnimation();
        }
        ViewHelper.setBlockPresent(pendingImageView, progressShow);
    }

    protected abstract class AppendLoader extends SimpleQueryLoader {

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(RequestResult<?> result, Object loaded) {
            // The superclass callback runs before mObject is replaced.
            super.onSuccess(result, loaded);
            // A null result also discards any previously loaded object, so the no-data stub
            // follows.
            mObject = (T) loaded;
            if (mObject == null) {
                setNoDataStub();
            } else {
                firstStartLoadComplete();
            }
        }

        @Override
        public void onFail(RequestResult<?> result, Exception error) {
            super.onFail(result, error);
            // No stub changes once the fragment is detached.
            if (!isDetached()) {
                if (mObject == null) {
                    setErrorStub();
                } else {
                    firstStartLoadComplete();
                }
            }
        }

        @Override
        public void unhandleStatus(RequestResult<?> result, int statusCode) {
            super.unhandleStatus(result, statusCode);
            // An unhandled status is treated like a failure: error stub only if nothing has
            // loaded.
            if (mObject == null) {
                setErrorStub();
            } else {
                firstStartLoadComplete();
            }
        }

        @Override
        public void execute() {
            // Cancelling before starting keeps one request from this loader at a time, and
            // firstStartLoadBegin shows loading before the new task is created.
            cancel();
            firstStartLoadBegin();
            task = createAndStartTask();
        }
    }
}
