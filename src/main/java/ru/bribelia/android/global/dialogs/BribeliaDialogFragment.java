/*
 * Provides a dialog fragment base that builds the shared frame used by the fragment base.
 * onCreateView inflates the common layout, lets subclasses add content through onAttachLayout and
 * then appends the stub via onAttachStub; onViewCreated caches the top, content, bottom and stub
 * containers. The hardware back key on the dialog goes first to onBackPressed, which asks the
 * optional IDialogListener. Dismiss and cancel events are forwarded to the same listener after the
 * base handling. isFirstLoad is read in onCreate from saved state or arguments, and refreshData
 * runs on each resume.
 */
package ru.bribelia.android.global.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.bribelia.android.global.R;
import ru.bribelia.android.global.helper.ViewHelper;

/**
 * Base dialog fragment with the same top, content, bottom and stub layout as BribeliaFragment, plus
 * a listener that gets dismiss, cancel and back-press events.
 */
public class BribeliaDialogFragment extends DialogFragment {

    /**
     * TAG is a compile-time constant, so this concatenation is also resolved at compile time and
     * its place above TAG does not matter.
     */
    public final static String EXTRA_FIRST_LOAD = BribeliaDialogFragment.TAG + "_firstLoad";
    public final static String TAG = "global.fragment.dialog.BribeliaDialogFragment";
    private ViewGroup mStubView;
    private ViewGroup mContentHolder;
    private ViewGroup mBottomHolder;
    private ViewGroup mTopHolder;
    /**
     * Optional; while it is null, back presses fall through to the dialog's default handling and
     * dismiss or cancel events are not forwarded.
     */
    private IDialogListener mDialogListener;

    protected boolean isFirstLoad;

    public static interface IDialogListener extends DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
        /**
         * Вызывается при нажатии на кнопку "Назад"
         * @return Вернуть true - если событие обработано, false - если событие нужно
         * обработать самостоятельно
         */
        public boolean onBackPressed(DialogInterface dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments: after recreation the fields come from the saved bundle,
        // on first creation from getArguments(), which may be null.
        boolean isSavedState = (savedInstanceState != null ? true : false);
        initializeFieldsAndData(isSavedState ? savedInstanceState : getArguments(), isSavedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.global_common_fragment, container, false);
        ViewGroup viewContentHolder = (ViewGroup) v.findViewById(R.id.global_fragment_content);
        // Subclass content is inflated into the content holder before the stub is added, so the
        // stub ends up after that content in the same container.
        onAttachLayout(inflater, viewContentHolder, savedInstanceState);
        onAttachStub(inflater, viewContentHolder, savedInstanceState);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These holders are only set once the view exists; the getters below return null before
        // onViewCreated.
        mTopHolder = (ViewGroup) view.findViewById(R.id.global_fragment_holder_top);
        mContentHolder = (ViewGroup) view.findViewById(R.id.global_fragment_content);
        mBottomHolder = (ViewGroup) view.findViewById(R.id.global_fragment_holder_bottom);
        mStubView = (ViewGroup) view.findViewById(R.id.global_stub_layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The anonymous Dialog routes the back key through the fragment, and the default back
        // behaviour runs only when the fragment's onBackPressed returns false.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!BribeliaDialogFragment.this.onBackPressed(this))
                    super.onBackPressed();
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwarded after the base class has handled the dismiss.
        if (mDialogListener != null)
            mDialogListener.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDialogListener != null)
            mDialogListener.onCancel(dialog);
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

    public void setDialogListener(IDialogListener listener) {
        this.mDialogListener = listener;
    }

    public boolean onBackPressed(DialogInterface dialog) {
        // Without a listener this returns false, so the dialog handles the back key itself.
        return mDialogListener != null ? mDialogListener.onBackPressed(dialog) : false;
    }

    protected void initializeFieldsAndData(Bundle args, boolean isSavedState) {
        // A missing EXTRA_FIRST_LOAD key reads as true; null args leave the flag unchanged, which
        // is false on a new instance.
        if (args != null)
            isFirstLoad = args.getBoolean(EXTRA_FIRST_LOAD, true);
    }

    protected void onAttachLayout(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Do nothing
    }

    protected void onAttachStub(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        inflater.inflate(R.layout.global_layout_stub, container, true);
    }

    public void refreshData() {
        // Nothing to do
    }

    protected void saveFieldsAndData(Bundle bundle) {
        // Writes the same key that initializeFieldsAndData reads, so the flag survives recreation
        // when this bundle comes back as saved state.
        bundle.putBoolean(EXTRA_FIRST_LOAD, isFirstLoad);
    }

    protected void hideStubView() {
        // Hides the whole stub container so the content beneath it shows.
        ViewHelper.setBlockPresent(getStub(), false);
    }

    protected void showStubView() {
        ViewHelper.setBlockPresent(getStub(), true);
    }

}
