/*
 * Provides a list fragment that loads data in pages and shows progress in two places: a
 * full-screen stub while the list is empty and a footer list item with pending, "more" and error
 * rows. mData collects every page. AppendLoader decides from mData's size whether a state goes to
 * the full-screen stub or to the footer. It removes the footer once maxCount items are held. Each
 * set*ListStub shows exactly one footer row and hides the other two. StubClickHandler sends row
 * clicks to overridable hooks.
 */
package ru.bribelia.eda.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.datalayer.SimpleQueryLoader;
import ru.bribelia.android.global.fragment.BribeliaListFragment;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.eda.R;

/**
 * T is the element type collected in mData.
 */
public class EdaListFragment<T extends ObjectBase> extends BribeliaListFragment {

    public static final String TAG = "fragments.EdaListFragment";

    /**
     * Constants copied from R.id so StubClickHandler can use them as switch case labels.
     */
    public static final int ID_STUB_LIST_PENDING = R.id.stub_item_pending;
    public static final int ID_STUB_LIST_PENDING_ICON = R.id.stub_item_pending_icon;
    public static final int ID_STUB_LIST_ERROR = R.id.stub_item_error;
    public static final int ID_STUB_LIST_ERROR_TEXT = R.id.stub_item_error_text;
    public static final int ID_STUB_LIST_MORE = R.id.stub_item_more;

    /**
     * One handler instance is shared by the footer view and all three of its rows.
     */
    private final StubClickHandler mStubHandler = new StubClickHandler();

    /**
     * Holds all pages appended so far; size 0 marks the first load, and maxCount, when not null,
     * is the total after which no more pages are expected.
     */
    protected final ObjectList<T> mData = new ObjectList();

    @Override
    protected void onAttachStub(LayoutInflater inflater, ViewGroup root, Bundle container) {
        inflater.inflate(R.layout.layout_stub, root, true);
    }

    @Override
    protected void fillStub(View stub, int idIconRes, String message, String buttonTitle, View.OnClickListener clickListener, boolean progressShow) {
        // Set icon
        boolean isIconPresent = idIconRes > 0;
        ImageView iconImageView = (ImageView) stub.findViewById(R.id.stub_icon);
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
        if (progressShow) {
            Context activity = getActivity();
            // Without an activity no animation can be loaded, so the indicator is shown but not
            // spinning.
            if (activity != null) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_right_infinite);
                pendingImageView.startAnimation(animation);
            }
        } else {
            pendingImageView.clearAnimation();
        }
        ViewHelper.setBlockPresent(pendingImageView, progressShow);
    }

    @Override
    protected void setPendingListStub() {
        View stub = getListStub();
        {
            // Pending row visible, "more" and error rows hidden.
            View view = stub.findViewById(ID_STUB_LIST_PENDING);
            ViewHelper.setBlockPresent(view, true);
            view = stub.findViewById(ID_STUB_LIST_MORE);
            ViewHelper.setBlockPresent(view, false);
            view = stub.findViewById(ID_STUB_LIST_ERROR);
            ViewHelper.setBlockPresent(view, false);
        }
    }

    @Override
    protected void setNoConnectionListStub() {
        View stub = getListStub();
        {
            View view = stub.findViewById(ID_STUB_LIST_PENDING);
            ViewHelper.setBlockPresent(view, false);
            view = stub.findViewById(ID_STUB_LIST_MORE);
            ViewHelper.setBlockPresent(view, false);
            view = stub.findViewById(ID_STUB_LIST_ERROR);
            ViewHelper.setBlockPresent(view, true);
            TextView text = (TextView) stub.findViewById(ID_STUB_LIST_ERROR_TEXT);
            {
                // The error row's text tells a missing connection apart from the unhandled-error
                // case below.
                text.setText(R.string.caption_stub_item_error_no_connection);
            }
        }
    }

    @Override
    protected void setErrorListStub() {
        View stub = getListStub();
        {
            View view = stub.findViewById(ID_STUB_LIST_PENDING);
            ViewHelper.setBlockPresent(view, false);
            view = stub.findViewById(ID_STUB_LIST_MORE);
            ViewHelper.setBlockPresent(view, false);
            view = stub.findViewById(ID_STUB_LIST_ERROR);
            ViewHelper.setBlockPresent(view, true);
            TextView text = (TextView) stub.findViewById(ID_STUB_LIST_ERROR_TEXT);
            {
                text.setText(R.string.caption_stub_item_error_unhandled);
            }
        }
    }

    @Override
    protected View createListStub() {
        // With attachToRoot false the list view only supplies layout parameters; the returned view
        // is attached by the caller.
        View stub = getActivity().getLayoutInflater().inflate(R.layout.item_stub, getListView(), false);
        {
            // The footer spinner starts once at creation and keeps running while the pending row
            // is shown or hidden.
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_right_infinite);
            View view = stub.findViewById(ID_STUB_LIST_PENDING_ICON);
            view.startAnimation(animation);
            // A click on a view whose id matches none of the three rows falls through the switch
            // and does nothing.
            stub.setOnClickListener(mStubHandler);
            stub.findViewById(ID_STUB_LIST_PENDING).setOnClickListener(mStubHandler);
            stub.findViewById(ID_STUB_LIST_MORE).setOnClickListener(mStubHandler);
            stub.findViewById(ID_STUB_LIST_ERROR).setOnClickListener(mStubHandler);
        }
        return stub;
    }

    @Override
    public void setPendingStub() {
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

    protected abstract class AppendLoader extends SimpleQueryLoader {

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(RequestResult<?> result, Object loaded) {
            // The superclass callback runs before the page is merged into mData.
            super.onSuccess(result, loaded);
            ObjectList<T> appended = (ObjectList<T>) loaded;
            mData.addAll(appended);
            // Example: maxCount 40, 20 held plus 20 appended gives 40 >= 40, so the footer is
            // removed; with maxCount null the footer always stays.
            if ((mData.maxCount != null) && (mData.size() >= mData.maxCount)) {
                removeListStub();
            }
            // Still empty after appending means the first page had no items, so the full-screen
            // no-data stub replaces the loading stub.
            if (mData.size() == 0) {
                setNoDataStub();
            } else {
                hideStubView();
            }
        }

        @Override
        public void onFail(RequestResult<?> result, Exception error) {
            super.onFail(result, error);
            if (!isDetached()) {
                // With nothing loaded the full-screen error (with retry) is shown; otherwise only
                // the footer switches to its error row so loaded items stay visible.
                if (mData.size() == 0) {
                    setErrorStub();
                } else {
                    setErrorListStub();
                }
            }
        }

        @Override
        public void unhandleStatus(RequestResult<?> result, int statusCode) {
            super.unhandleStatus(result, statusCode);
            // Same split as onFail: full-screen error for an empty list, footer error row
            // otherwise.
            if (mData.size() == 0) {
                setErrorStub();
            } else {
                setErrorListStub();
            }
        }

        @Override
        public void execute() {
            cancel();
            // The first page shows full-screen loading; later pages show only the footer's pending
            // row.
            if (mData.size() == 0) {
                firstStartLoadBegin();
            } else {
                setPendingListStub();
            }
            // The task from createAndStartTask is kept so the next execute can cancel it.
            task = createAndStartTask();
        }
    }

    protected class StubClickHandler implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Dispatch is by the clicked view's id, matched against the three footer row
            // constants.
            switch (view.getId()) {
                case ID_STUB_LIST_PENDING: {
                    onPendingClick();
                    break;
                }
                case ID_STUB_LIST_MORE: {
                    onMoreClick();
                    break;
                }
                case ID_STUB_LIST_ERROR: {
                    onErrorClick();
                    break;
                }
            }
        }
    }

    /**
     * These hooks do nothing here; subclasses override them to react to footer row clicks.
     */
    protected void onPendingClick() {

    }

    protected void onErrorClick() {

    }

    protected void onMoreClick() {

    }

    /**
     * remain is the count of items not yet loaded; the footer shows its "more" row with a caption
     * built from that count.
     */
    protected void setMoreListStub(int remain) {
        View stub = getListStub();
        {
            View view = stub.findViewById(ID_STUB_LIST_PENDING);
            ViewHelper.setBlockPresent(view, false);
            view = stub.findViewById(ID_STUB_LIST_MORE);
            ViewHelper.setBlockPresent(view, true);
            view = stub.findViewById(ID_STUB_LIST_ERROR);
            ViewHelper.setBlockPresent(view, false);
            TextView text = (TextView) stub.findViewById(ID_STUB_LIST_ERROR_TEXT);
            {
                // formatRussianNumeral picks, for the count remain, the matching word form from
                // the R.array.recipes array; the caption pattern then receives both the count and
                // that word.
                final String units = StringHelper.formatRussianNumeral(getActivity(), remain, R.array.recipes);
                final String caption = getString(R.string.caption_stub_item_more_pattern, remain, units);
                text.setText(caption);
            }
        }
    }
}
