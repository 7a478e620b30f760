/*
 * Extends the base fragment with a ViewPager whose pages are fragments described by TabInfo
 * entries in TabFragmentAdapter, plus an optional PageIndicator placed before the pager. Callers
 * set the indicator, then the adapter, then add tabs and call updateTabs so the pager and
 * indicator both see the new count. The adapter creates each tab's fragment on first request from
 * its class and arguments and keeps it in that tab's TabInfo.
 */
package ru.bribelia.android.global.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;

import ru.bribelia.android.global.R;

public class BribeliaTabFragment extends BribeliaFragment {

    public final static String TAG = "global.fragment.AsyncTabFragment";

    private TabFragmentAdapter mAdapter;
    private PageIndicator mIndicator;
    private ViewGroup mPagerWrapper;
    private ViewPager mViewPager;

    public static BribeliaTabFragment newInstance(Bundle data) {
        BribeliaTabFragment fragment = new BribeliaTabFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; each new view gets a new adapter and indicator,
        // so none keeps the activity the previous view was built for.
        setRetainInstance(true);
    }

    @Override
    public void onAttachLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.global_view_tabpager, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this reset, setIndicator would try to remove the previous view's indicator from
        // the new wrapper.
        mAdapter = null;
        mIndicator = null;
        mPagerWrapper = (ViewGroup) getView().findViewById(R.id.global_pager_wrapper);
        mViewPager = (ViewPager) getView().findViewById(R.id.global_pager);
    }

    public ViewGroup getPagerWrapper() {
        return mPagerWrapper;
    }
    
    public PageIndicator getIndicator() {
        return mIndicator;
    }

    public void setIndicator(PageIndicator indicator) {
        // The indicator must also be a View. The old one is removed first and the new one inserted
        // at index 0, ahead of the pager; passing null only removes the old one.
        if (getIndicator() != null)
            getPagerWrapper().removeView((View) getIndicator());
        this.mIndicator = indicator;
        if (getIndicator() != null)
            getPagerWrapper().addView((View) getIndicator(), 0);
    }

    public ViewPager getTabPager() {
        return mViewPager;
    }

    public TabFragmentAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(TabFragmentAdapter adapter) {
        mAdapter = adapter;
        // The pager gets the adapter before the indicator is bound to it, so the indicator reads
        // pages from this adapter.
        getTabPager().setAdapter(getAdapter());
        // Needs a non-null indicator, so setIndicator must have been called before setAdapter.
        getIndicator().setViewPager(getTabPager());
    }

    public void addTab(String title, int icon, Class<? extends Fragment> clss, Bundle args) {
        // Needs an adapter; the new tab appears only after updateTabs.
        getAdapter().addTab(title, icon, clss, args);
    }

    public void updateTabs() {
        // The pager is refreshed before the indicator, so the indicator redraws from the updated
        // page count.
        getAdapter().notifyDataSetChanged();
        getIndicator().notifyDataSetChanged();
    }

    public static class TabFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        private final Context mContext;
        private final ArrayList<TabInfo> mTabs;

        public TabFragmentAdapter(Context context, FragmentManager mng) {
            super(mng);
            mContext = context;
            mTabs = new ArrayList<TabInfo>();
        }

        public Fragment getItem(int position) {
            TabInfo info = getTab(position);
            // Created once per tab from the class name and args, then cached in TabInfo;
            // FragmentPagerAdapter asks only when the manager holds no fragment for that position.
            if (info.fragment == null)
                info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            return info.fragment;
        }

        public int getCount() {
            return mTabs.size();
        }

        public CharSequence getPageTitle(int position) {
            return getTab(position).title;
        }

        public int getIconResId(int index) {
            return getTab(index).icon;
        }

        public void addTab(String title, int icon, Class<? extends Fragment> clss, Bundle args) {
            TabInfo info = new TabFragmentAdapter.TabInfo(title, icon, clss, args);
            // Appended at the end; the pager notices it only after notifyDataSetChanged.
            mTabs.add(info);
        }

        public TabInfo getTab(int i) {
            // An index outside 0 to getCount()-1 throws IndexOutOfBoundsException.
            return mTabs.get(i);
        }

        public void clearTabs() {
            // Only removes the entries; the pager and indicator change after notifyDataSetChanged.
            mTabs.clear();
        }

        public static class TabInfo {
            /**
             * Filled lazily by getItem and null until that page is first requested.
             */
            public Fragment fragment;

            public final String title;
            public final Class<? extends Fragment> clss;
            public final int icon;
            public final Bundle args;

            TabInfo(String _title, int _icon, Class<? extends Fragment> _class, Bundle _args) {
                title = _title;
                clss = _class;
                args = _args;
                icon = _icon;
            }
        }
    }

}
