/*
 * Hosts three pages of FavouriteListFragment in a pager, one each for FAVOURITED, ADDED and
 * RECOMMENDED, through a tab adapter on the child fragment manager. The selected page index is
 * kept in mPosition. It is written to both the arguments and the saved state, and it is put back
 * on the pager when the view is built. Each page change sends an analytics screen name for that
 * page's type.
 */
package ru.bribelia.eda.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.PageIndicator;

import ru.bribelia.android.global.fragment.BribeliaTabFragment;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;

public class FavouriteTabFragment extends EdaTabFragment<UserFlat> {

    public static final String TAG = "fragments.FavouriteTabFragment";

    /**
     * Key for the selected page index in both the arguments and the saved state.
     */
    public static final String EXTRA_CURRENT_PAGE_POSITION = TAG + "_pagePosition";

    private long mCurrentUserId;
    private int mPosition;

    public static final FavouriteTabFragment newInstance(Bundle arguments) {
        final FavouriteTabFragment fragment = new FavouriteTabFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean isFromSavedState) {
        super.initializeFieldsAndData(arguments, isFromSavedState);
        mCurrentUserId = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUserId();
        final Bundle bundle = arguments;
        // Falls back to page 0, the FAVOURITED tab, when the key is absent.
        mPosition = bundle.getInt(EXTRA_CURRENT_PAGE_POSITION, 0);
        // The instance is retained, so the child fragments survive configuration changes;
        // onViewCreated builds a new tab adapter for the current activity each time.
        setRetainInstance(true);
    }

    @Override
    protected void saveFieldsAndData(Bundle outState) {
        super.saveFieldsAndData(outState);
        outState.putInt(EXTRA_CURRENT_PAGE_POSITION, mPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final PageIndicator indicator = (PageIndicator) View.inflate(getActivity(), R.layout.view_indicator, null);
        setIndicator(indicator);

        // A new adapter is created on each view creation, tied to the current activity, because
        // the retained fragment outlives it.
        final BribeliaTabFragment.TabFragmentAdapter adapter = createTabAdapter();

        setAdapter(adapter);

        // Restores the last selected page once the adapter has supplied the pages.
        getTabPager().setCurrentItem(mPosition);

        getIndicator().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                Fragment fragment = getAdapter().getItem(position);
                // Only list pages with a type send a screen name; UNDEFINED matches no case and
                // sends nothing.
                if (fragment != null && fragment instanceof FavouriteListFragment && ((FavouriteListFragment) fragment).getType() != null) {
                    FavouriteListFragment.Type type = ((FavouriteListFragment) fragment).getType();
                    switch (type) {
                        case FAVOURITED:
                            AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.ScreenNames.SAVED);
                            break;
                        case ADDED:
                            AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.ScreenNames.ADDED);
                            break;
                        case RECOMMENDED:
                            AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.ScreenNames.RECOMMENDED);
                            break;
                    }

                }
                // Also stored in the arguments that initializeFieldsAndData reads, so a later
                // initialization starts on this page.
                getArguments().putInt(EXTRA_CURRENT_PAGE_POSITION, mPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The tab host loads no data of its own, so its first load is marked complete right away.
        firstStartLoadComplete();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        mCurrentUserId = ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUserId();

        // Closes the activity when the registry reports a user id of 0.
        if (mCurrentUserId == 0l) {
            getActivity().finish();
        }
    }

    /**
     * Tab order fixes the page indexes that mPosition refers to: 0 FAVOURITED, 1 ADDED, 2
     * RECOMMENDED. Each tab gets a fresh Bundle so the types do not overwrite one another.
     */
    private BribeliaTabFragment.TabFragmentAdapter createTabAdapter() {
        BribeliaTabFragment.TabFragmentAdapter adapter = new BribeliaTabFragment.TabFragmentAdapter(getActivity(), getChildFragmentManager());
        Bundle arguments = new Bundle();
        arguments.putSerializable(FavouriteListFragment.EXTRA_TYPE, FavouriteListFragment.Type.FAVOURITED);
        adapter.addTab(getString(R.string.title_recipe_tab_favorited), 0, FavouriteListFragment.class, arguments);

        arguments = new Bundle();
        arguments.putSerializable(FavouriteListFragment.EXTRA_TYPE, FavouriteListFragment.Type.ADDED);
        adapter.addTab(getString(R.string.title_recipe_tab_added), 0, FavouriteListFragment.class, arguments);

        arguments = new Bundle();
        arguments.putSerializable(FavouriteListFragment.EXTRA_TYPE, FavouriteListFragment.Type.RECOMMENDED);
        adapter.addTab(getString(R.string.title_recipe_tab_recommended), 0, FavouriteListFragment.class, arguments);

        return adapter;
    }
}
