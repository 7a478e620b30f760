/*
 * Builds a two-level tag filter in which tag groups act as parents and tags as their children,
 * shown in an expandable list. The list is driven by a FilterController that reports choices to
 * the host activity, which must implement ITagFilterListener. Loading is chained: refreshData
 * starts TagsLoader, its success starts GroupsLoader, and that success calls fillGroups.
 * fillGroups attaches each tag to the group named by its parent, marks preselected entries,
 * installs the adapter and hands the data to the controller. It then calls refreshData again,
 * which now finds the data set and ends the first-load state.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.OfflineTagProvider;
import ru.bribelia.eda.businesslayer.OnlineTagProvider;
import ru.bribelia.eda.businesslayer.objects.GroupingTag;
import ru.bribelia.eda.businesslayer.objects.TagBase;
import ru.bribelia.eda.businesslayer.objects.TagFull;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter;
import ru.bribelia.eda.widget.FilterController;
import ru.bribelia.eda.widget.binders.TagViewBinder;

public class TagFilterFragment extends EdaFragment<TagBase> {

    // Constants
    //=---------------------------------------------------------------------------------------------
    public static final String TAG = "fragments.FilterFragment";
    /**
     * These keys are read from the arguments and written back in onSaveInstanceState.
     */
    public static final String EXTRA_TYPE = "fragments.FilterFragment_type";
    public static final String EXTRA_SELECTED_TAGS = "fragments.FilterFragment_selected";
    public enum Type {
        NONE,
        RECIPE_LIST,
        SHOPPING_LIST
    }


    // Variables
    //=---------------------------------------------------------------------------------------------
    private Type mType;
    /**
     * Short names of groups or tags to show as already selected; an absent list becomes empty.
     */
    private ArrayList<String> mSelectedTags;
    private ExpandableListView mExpandableListView;

    private FilterController mFilterController;
    private FilterController.ITagFilterListener mListener;

    private final GroupsLoader mGroupsLoader = new GroupsLoader();
    private final TagsLoader mTagsLoader = new TagsLoader();

    /**
     * One TagGroupHolder per group, in group order; the same list is given to the adapter and the
     * controller, so list indices are group positions.
     */
    private List<BribeliaExpandableAdapter.GroupHolder> mData;

    //=---------------------------------------------------------------------------------------------

    public static TagFilterFragment newInstance(Bundle arguments) {
        TagFilterFragment fragment = new TagFilterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void initializeFieldsAndData(Bundle arguments, boolean savedState) {
        super.initializeFieldsAndData(arguments, savedState);

        ALog.d(TAG, "initializeFieldsAndData");

        // A Type must be supplied, because GroupsLoader switches on it.
        mType = (Type) arguments.getSerializable(EXTRA_TYPE);
        mSelectedTags = arguments.getStringArrayList(EXTRA_SELECTED_TAGS);
        if(mSelectedTags == null) mSelectedTags = new ArrayList<>();

        this.setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_TYPE, mType);
        outState.putStringArrayList(EXTRA_SELECTED_TAGS, mSelectedTags);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ITagFilterListener.
        mListener = (FilterController.ITagFilterListener)activity;
        // The controller is rebuilt on every attach so it holds the current activity.
        mFilterController = new FilterController(getActivity());
        mFilterController.setListener(mListener);
    }

    @Override
    public void onDetach() {
        mGroupsLoader.cancel();
        mTagsLoader.cancel();
        super.onDetach();
    }

    @Override
    public void onAttachLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflater.inflate(R.layout.view_expandable_list, container, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
        mFilterController.setExpandableList(mExpandableListView);

        AnalyticsEdaHelper.sendScreenName("precise-results");
    }

    @Override
    public void refreshData() {
        super.refreshData();

        // isDataSetted becomes true once fillGroups has called setData, so the second call ends
        // loading instead of starting it again.
        if(mFilterController.isDataSetted()) {
            this.firstStartLoadComplete();
        }else{
            this.firstStartLoadBegin();
            this.beginLoading();
        }

    }

    /**
     * Clears the selection of only the first group whose selected entry has this short name;
     * fillGroups must have run first, since mData is built there.
     */
    public void removeTagFromFeed(String shortName) {
        for(int i = 0; i< mData.size(); i++) {
            ObjectBase selected = ((FilterController.TagGroupHolder)mData.get(i)).selected;

            if(selected != null) {
                if(((TagBase)selected).shortName.contentEquals(shortName)) {
                    mFilterController.setSelectForGroup(i, null);
                    mFilterController.invalidate();
                    break;
                }
            }
        }
    }

    private void beginLoading() {
        mTagsLoader.execute();
    }


    private void fillTags(ObjectList<TagFull> tags) {
        // Only starts group loading, so groups always load after tags; fillGroups reads the tags
        // back from mTagsLoader.tags.
        mGroupsLoader.execute();
    }

    private void fillGroups(ObjectList<GroupingTag> groups) {
        mData = new ArrayList<>();
        // A working copy, so removing matched tags leaves the loader's list intact.
        ArrayList<TagFull> tags = (ArrayList<TagFull>)mTagsLoader.tags.clone();

        for(int i = 0; i < groups.size(); i++) {
            GroupingTag g = groups.get(i);
            FilterController.TagGroupHolder holder = new FilterController.TagGroupHolder(g, g.color, null);

            ObjectBase selected = null;

            // The group itself counts as selected when its own short name is in mSelectedTags.
            for (String s: mSelectedTags) {
                if(s.contentEquals(g.shortName)) {
                    selected = g;
                    break;
                }
            }

            // Walking backwards keeps tags.remove(j) from shifting entries not yet visited. Each
            // tag goes to the first group named by its parent and is then dropped, so later groups
            // never see it, and children end up in reverse list order.
            for(int j = tags.size() - 1; j >= 0; j--) {
                TagFull t = tags.get(j);

                if (t.parentTag != null) {
                    if (t.parentTag.shortName.contentEquals(g.shortName)) {
                        holder.children.add(t);
                        // Only the first match is kept, and a selected group wins over any of its
                        // children.
                        if (selected == null) {
                            for (String s : mSelectedTags) {
                                if (s.contentEquals(t.shortName)) {
                                    selected = t;
                                    break;
                                }
                            }
                        }
                        tags.remove(j);
                    }
                }
            }

            holder.selected = selected;
            mData.add(holder);
        }

        BribeliaExpandableAdapter adapter = new BribeliaExpandableAdapter(mData, new TagViewBinder(getActivity(), mFilterController));
        mExpandableListView.setAdapter(adapter);

        // After setData, isDataSetted reports true for the refreshData call that follows.
        mFilterController.setData(mData);

        this.refreshData();
    }


    protected class GroupsLoader extends EdaFragment<TagBase>.AppendLoader {

        public ObjectList<GroupingTag> groups;

        @Override
        public void onSuccess(RequestResult<?> requestResult, Object object) {
            // Clears the base loader's task reference before handling the result.
            task = null;
            groups = (ObjectList<GroupingTag>) object;
            TagFilterFragment.this.fillGroups(groups);
        }

        @Override
        public Future<?> startTask() {
            Future<?> task = null;
            // RECIPE_LIST loads groups through the offline provider with the activity and type.
            // SHOPPING_LIST uses the online provider. Any other type reports an unhandled status
            // and returns a null task.
            switch (mType) {
                case RECIPE_LIST:
                    task = OfflineTagProvider.getInstance().getGroupingTagListAsync(getActivity(), mType, this);
                    break;

                case SHOPPING_LIST:
                    task = OnlineTagProvider.getInstance().getGroupingTagListAsync(this);
                    break;

                default:
                    this.unhandleStatus(null, 0);
                    break;
            }
            return task;
        }

    }


    protected class TagsLoader extends EdaFragment<TagBase>.AppendLoader {

        public ObjectList<TagFull> tags;



        @Override
        public void onSuccess(RequestResult<?> requestResult, Object object) {
            task = null;
            // Kept in this field for fillGroups, which runs only after the groups arrive.
            tags = (ObjectList<TagFull>) object;
            TagFilterFragment.this.fillTags(tags);
        }

        @Override
        public Future<?> startTask() {
            return OnlineTagProvider.getInstance().getTagListAsync(this);
        }

    }
}
