/*
 * Extends the base fragment with a ListView inflated into the content area and a footer stub that
 * shows progress, error or no-connection messages beneath the items. While isFirstLoad is true
 * errors still go to the full-screen stub; afterwards handleError only refills the footer, so
 * items already shown stay visible. The footer view is created once on demand and shown or taken
 * away through addListStub and removeListStub.
 */
package ru.bribelia.android.global.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.bribelia.android.global.R;
import ru.bribelia.android.global.util.ALog;

public class BribeliaListFragment extends BribeliaFragment implements AdapterView.OnItemClickListener  {

    public final static String TAG = "global.fragment.BribeliaListFragment";
    
    private ListView mListView;
    private ListAdapter mAdapter;
    private View mListStub;
    
    /**
     * The bundle becomes the fragment's arguments, which the base class reads in onCreate and
     * reset.
     */
    public static BribeliaListFragment newInstance(Bundle data) {
        BribeliaListFragment fragment = new BribeliaListFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttachLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.global_view_list, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.global_list);
        // Clicks go to onItemClick, which ignores them here; subclasses override it to react.
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void handleError(int error) {
        // Example: a -2 during the first load shows the full-screen no-connection stub; the same
        // code later only puts the no-connection text into the footer.
        if (isFirstLoad) {
            super.handleError(error);
        } else {
            mErrorCode = error;
            try {
                switch (mErrorCode) {
                case -2:
                    setNoConnectionListStub();
                    break;
                case 0:
                    break;
                default:
                    setErrorListStub();
                    break;
                }
            } catch (IllegalStateException e) {
                ALog.w(TAG, "Exception at handleError(). We lose Activity?");
                e.printStackTrace();
            }
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ничего не делаем
    }

    public ListView getListView() {
        return mListView;
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Only valid after onViewCreated; before that the list view is null.
     */
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        getListView().setAdapter(getAdapter());
    }
    
    public View getListStub() {
        // Created once and reused, so removeFooterView receives the same view that addFooterView
        // was given.
        if (mListStub == null) {
            mListStub = createListStub();
        }
        return mListStub;
    }

    protected void setPendingListStub() {
        // Progress only, with no message or button.
        fillStub(getListStub(), 0, null, null, null, true);
    }

    protected void setNoConnectionListStub() {
        try {
            // List stubs carry no retry button; this fills the footer but does not attach it,
            // which addListStub does.
            fillStub(getListStub(), 0, getString(R.string.global_stub_list_message_no_connection_default), null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    protected void setErrorListStub() {
        try {
            fillStub(getListStub(), 0, getString(R.string.global_stub_list_message_error_default), null, null, false);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    protected View createListStub() {
        // Inflated against the ListView without attaching, so it gets list layout params; needs an
        // attached activity.
        return getActivity().getLayoutInflater().inflate(R.layout.global_layout_stub_list, getListView(), false);
    }
    
    protected void addListStub() {
        getListView().addFooterView(getListStub());
    }
    
    protected void removeListStub() {
        getListView().removeFooterView(getListStub());
    }
}
