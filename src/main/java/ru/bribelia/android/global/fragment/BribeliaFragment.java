/*
 * Base fragment that builds a common frame of top, content and bottom holders, lets subclasses
 * inflate content through onAttachLayout, and appends a stub view for loading, empty, error and
 * no-connection states. State comes in through initializeFieldsAndData from saved state or
 * arguments and goes out through saveFieldsAndData. Each resume calls refreshData then
 * bindServices, and each pause unbinds first. Exceptions become integer codes in handleException
 * and reach handleError, which picks a stub; error stubs carry a RefreshAction whose click runs
 * reset. Events go to the host activity, which must implement IBribeliaActivity.
 */
package ru.bribelia.android.global.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;

import ru.bribelia.android.global.R;
import ru.bribelia.android.global.app.IBribeliaActivity;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.ALog;

/**
 * Базовый класс для фрагментов.
 */
public class BribeliaFragment extends Fragment {

    /**
     * TAG is a compile-time constant, so this key is built at compile time even though it is
     * declared above TAG.
     */
    public final static String EXTRA_FIRST_LOAD = BribeliaFragment.TAG + "_firstLoad";
    public final static String TAG = "global.fragment.BribeliaFragment";

    private ViewGroup mStubView;
    private ViewGroup mContentHolder;
    private ViewGroup mBottomHolder;
    private ViewGroup mTopHolder;
    /**
     * Set in onAttach; notifyActivity sends events here, so it must not be called before the
     * fragment is attached.
     */
    private IBribeliaActivity mEventReceiver;

    /**
     * Points at the fragment that was resumed most recently and is cleared when that fragment stops; this is
     * shared by every subclass.
     */
    public static BribeliaFragment currentInstance;
    
    protected boolean isFirstLoad;

    /**
     * One listener shared by the retry buttons of the error and no-connection stubs; a click
     * reloads this fragment.
     */
    protected final RefreshAction mRefreshAction = new RefreshAction();

    /**
     * Last code given to handleError: -2 means no connection, 0 no error, any other value an
     * error; handleException also produces -1, -3 and -4.
     */
    protected int mErrorCode = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement IBribeliaActivity, otherwise attaching throws
        // ClassCastException.
        this.mEventReceiver = ((IBribeliaActivity) activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a recreated fragment restores its own flags rather
        // than rereading the original arguments.
        boolean isSavedState = (savedInstanceState != null ? true : false);
        initializeFieldsAndData(isSavedState ? savedInstanceState : getArguments(), isSavedState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.global_common_fragment, container, false);
        ViewGroup viewContentHolder = (ViewGroup) v.findViewById(R.id.global_fragment_content);
        onAttachLayout(inflater, viewContentHolder, savedInstanceState);
        onAttachStub(inflater, viewContentHolder, savedInstanceState);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTopHolder = (ViewGroup) view.findViewById(R.id.global_fragment_holder_top);
        mContentHolder = (ViewGroup) view.findViewById(R.id.global_fragment_content);
        mBottomHolder = (ViewGroup) view.findViewById(R.id.global_fragment_holder_bottom);
        mStubView = (ViewGroup) view.findViewById(R.id.global_stub_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before refreshData, so code reached from it already sees this fragment as current.
        currentInstance = this;
        refreshData();
        bindServices();
    }
    
    @Override
    public void onPause() {
        // Services are released before the base pause, mirroring bindServices running after the
        // base resume.
        unbindServices();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Checked first so a fragment that stops after another one has resumed does not clear the
        // newer reference.
        if (currentInstance == this)
            currentInstance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveFieldsAndData(outState);
    }

    public ViewGroup getContentHolder() {
        return mContentHolder;
    }

    public ViewGroup getBottomHolder() {
        return mBottomHolder;
    }

    public ViewGroup getTopHolder() {
        return mTopHolder;
    }

    public ViewGroup getStub() {
        return mStubView;
    }

    public void handleError(int error) {
        try {
            mErrorCode = error;
            // Example: -2 shows the no-connection stub with a retry button, 500 shows the generic
            // error stub, and 0 changes no view but is still stored in mErrorCode.
            switch (mErrorCode) {
                case -2:
                    setNoConnectionStub();
                    break;
                case 0:
                    break;
                default:
                    setErrorStub();
                    break;
            }
        } catch (IllegalStateException e) {
            ALog.w(TAG, "Exception at handleError(). We lose Activity?");
            e.printStackTrace();
        }
    }

    public void handleException(Exception exception) {
        int errorCode;
        // A BribeliaApiException keeps its own code, so an unset code of 0 shows no stub;
        // ClassCastException becomes -3, JSONException -4 and anything else -1, and those three
        // all get the generic error stub.
        if (exception instanceof BribeliaApiException)
            errorCode = ((BribeliaApiException) exception).getErrorCode();
        else if (exception instanceof ClassCastException)
            errorCode = -3;
        else if (exception instanceof JSONException)
            errorCode = -4;
        else
            errorCode = -1;

        handleError(errorCode);
    }
    
    /**
     * Перезагрузка фрагмента.<br/>
     * Будет вызвано: unbindServices(), refreshData(), bindServices().
     */
    public void reset() {
        // Order matters: services off, fields reset from the arguments as on a fresh start
        // (isSavedState false), data reloaded, services back on.
        unbindServices();
        // Очистка данных:
        initializeFieldsAndData(getArguments(), false);
        refreshData();
        bindServices();
    }
    
    /**
     * Перезагрузка фрагмента.<br/>
     * Будет вызвано: unbindServices(), refreshData(), bindServices().
     */
    public void reset(Bundle newArgs) {
        // Очистка данных:
        Bundle args = getArguments();
        // Requires the fragment to have arguments; the same bundle is emptied and refilled in
        // place, so reset then reinitialises from the new values.
        args.clear();
        args.putAll(newArgs);
        reset();
    }
    
    /**
     * Необходимо вызывать при первой загрузке данных во фрагменте, чтобы включить заглушку
     */
    public void firstStartLoadBegin() {
        // The flag marks that later errors should replace the whole screen with a stub rather than
        // be shown inline.
        isFirstLoad = true;
        setPendingStub();
    }
    
    /**
     * Необходимо вызывать при при получении результата от фоновой задачи
     */
    public void firstStartLoadComplete() {
        // After this, subclasses such as the list fragment report errors inline instead of through
        // the full-screen stub.
        isFirstLoad = false;
        hideStubView();
    }

    /**
     * Отсылка события активити.
     */
    protected void notifyActivity(Bundle event) {
        mEventReceiver.onEvent(this, event);

    }

    protected void initializeFieldsAndData(Bundle args, boolean isSavedState) {
        // A missing key reads as true, so a fragment is treated as loading for the first time
        // unless told otherwise.
        if (args != null)
            isFirstLoad = args.getBoolean(EXTRA_FIRST_LOAD, true);
    }

    protected void onAttachLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Do nothing
    }

    protected void onAttachStub(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attached directly (attachToRoot true) as the last child of the content holder, above the
        // subclass content in drawing order.
        inflater.inflate(R.layout.global_layout_stub, container, true);
    }

    public void refreshData() {
        // Nothing to do
    }

    /**
     * Привязка сервисов
     */
    protected void bindServices() {
    }
    
    protected void saveFieldsAndData(Bundle bundle) {
        bundle.putBoolean(EXTRA_FIRST_LOAD, isFirstLoad);
    }

    /**
     * Отвязка сервисов
     */
    protected void unbindServices() {
    }

    public void setPendingStub() {
        try {
            // Progress indicator only: no image, message or button.
            setStub(getStub(), 0, null, null, null, true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setNoDataStub() {
        try {
            // Message only; no listener is passed, so no retry button appears.
            setStub(getStub(), 0, getString(R.string.global_stub_message_no_data_default), null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setErrorStub() {
        try {
            setStub(getStub(), 0, getString(R.string.global_stub_message_error_default),
                    getString(R.string.global_stub_submit_error_default), mRefreshAction, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setNoConnectionStub() {
        try {
            setStub(getStub(), 0, getString(R.string.global_stub_message_no_connection_default),
                    getString(R.string.global_stub_submit_no_connection_default), mRefreshAction, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected void setStub(View stub, int image, String message, String submitMessage,
            View.OnClickListener submitAction, boolean progress) {
        // The stub is filled before it is shown, so it never becomes visible with the contents of
        // a previous state.
        fillStub(stub, image, message, submitMessage,
                submitAction, progress);
        showStubView();
    }

    protected void fillStub(View stub, int image, String message, String submitMessage,
            View.OnClickListener submitAction, boolean progress) {
        // A resource id of 0 or below hides the image; the stub setters in this class and the list
        // fragment pass 0.
        boolean haveImage = image > 0;
        ImageView imageView = (ImageView) stub.findViewById(R.id.global_stub_image);
        if (haveImage)
            imageView.setImageResource(image);
        ViewHelper.setBlockPresent(stub.findViewById(R.id.global_stub_image), haveImage);
        boolean haveMessage = message != null;
        TextView messageView = (TextView) stub.findViewById(R.id.global_stub_text);
        if (haveMessage)
            messageView.setText(message);
        ViewHelper.setBlockPresent(messageView, haveMessage);
        // The button is shown only when both a listener and a label are given; either one alone
        // leaves it hidden.
        boolean haveSubmit = submitAction != null && submitMessage != null;
        TextView submitView = (TextView) stub.findViewById(R.id.global_stub_submit);
        if (haveSubmit) {
            submitView.setOnClickListener(submitAction);
            submitView.setText(submitMessage);
        }
        ViewHelper.setBlockPresent(submitView, haveSubmit);
        ViewHelper.setBlockPresent(stub.findViewById(R.id.global_stub_progress), progress);
    }

    protected void hideStubView() {
        ViewHelper.setBlockPresent(getStub(), false);
    }

    protected void showStubView() {
        ViewHelper.setBlockPresent(getStub(), true);
    }

    /**
     * Inner, not static, so a click calls reset() on the fragment that owns it; the protected
     * constructor limits creation to this package and subclasses.
     */
    public class RefreshAction implements View.OnClickListener {

        protected RefreshAction() {
        }

        public void onClick(View v) {
            reset();
        }
    }

}
