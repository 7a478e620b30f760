/*
 * Shows the shopping list's ingredients in an expandable list, grouped by shopping-category tags.
 * A background query builds a fresh Metadata from the parent tab's ingredients and returns it to
 * the loader. Entries with the same ingredient id, measure id and completion status are merged
 * into one IngredientHub row, and user ingredients are added as a final untagged group. onSuccess
 * copies the result into mMetadata and rebuilds the adapter, and refreshData then redraws the list
 * or shows the no-data stub. Child clicks toggle status through the parent and move hubs between
 * the completed and uncompleted maps, which changes the shared mMetadata in place.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.SimpleQueryLoader;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.OfflineShoppingListProvider;
import ru.bribelia.eda.businesslayer.OfflineTagProvider;
import ru.bribelia.eda.businesslayer.objects.GroupingTag;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.IngredientInShoppingList;
import ru.bribelia.eda.businesslayer.objects.MeasureFlat;
import ru.bribelia.eda.businesslayer.objects.OtherInShoppingList;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter;
import ru.bribelia.eda.widget.BribeliaExpandableAdapter.GroupHolder;
import ru.bribelia.eda.widget.ExpandableListController;
import ru.bribelia.eda.widget.ExpandableListController.State;
import ru.bribelia.eda.widget.binders.ShoppingViewBinder;

public class ShoppingIngredientListFragment extends EdaFragment<ObjectBase> implements ExpandableListView.OnChildClickListener,
    ShoppingTabFragment.ShoppingTab, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
  public static final String TAG = "fragments.ShoppingIngredientListFragment";
  private final DataLoader mLoader = new DataLoader();
  private final Metadata mMetadata = new Metadata();
  /**
   * Set to each newly built adapter in loadingComplete and cleared in onStop, so it is non-null
   * only while this fragment is showing loaded data.
   */
  public static BribeliaExpandableAdapter currentAdapter;
  // internal state
  private ExpandableListController mExpandableListController;
  private ExpandableListView mExpandableListView;
  /**
   * Expansion state captured by changedData before a reload and passed to the controller in
   * loadingComplete, so open groups survive the reload; resetData drops it.
   */
  private State mControllerState;

  /**
   * Родительский фрагмент вкладки "Покупки".
   */
  private ShoppingTabFragment mParent;

  public static ShoppingIngredientListFragment newInstance(Bundle data) {
    final ShoppingIngredientListFragment fragment = new ShoppingIngredientListFragment();
    fragment.setArguments(data);
    return fragment;
  }

  /*
   * Fragment state and lifecycle
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The cast needs this fragment to be a child of ShoppingTabFragment; any other parent throws
    // ClassCastException here.
    mParent = (ShoppingTabFragment) getParentFragment();
    // Created at attach so it already exists when initView hands it the list view.
    mExpandableListController = new ExpandableListController(getActivity());
  }

  @Override
  protected void onAttachLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onAttachLayout(inflater, container, savedInstanceState);

    inflater.inflate(R.layout.view_expandable_list, container, true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    initView(view);
  }

  private void initView(View view) {
    mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
    mExpandableListView.setOnChildClickListener(this);
    mExpandableListController.setExpandableList(mExpandableListView);
    mExpandableListView.setOnGroupCollapseListener(this);
    mExpandableListView.setOnGroupExpandListener(this);
  }

  @Override
  public void onGroupCollapse(int groupPosition) {
    // The group position indexes mMetadata.data, the same list the adapter was built from. Only
    // the text before the first comma is kept, so a group named "Dairy, eggs" sends
    // "CollapseShopCategory_Dairy"; a name with no comma is used whole.
    String label = ((ObjectBase) mMetadata.data.get(groupPosition).group).name;
    label = label.split(",")[0];

    AnalyticsEdaHelper.sendUIEvent("CollapseShopCategory_" + label);
  }

  @Override
  public void onGroupExpand(int groupPosition) {
    String label = ((ObjectBase) mMetadata.data.get(groupPosition).group).name;
    label = label.split(",")[0];

    AnalyticsEdaHelper.sendUIEvent("OpenShopCategory_" + label);
  }

  @Override
  public void onDetach() {
    // Cancels any pending query, so onSuccess does not run against a detached fragment.
    mLoader.cancel();

    super.onDetach();
  }

  @Override
  public void onStop() {
    super.onStop();

    currentAdapter = null;
  }

  @Override
  public void refreshData() {
    super.refreshData();

    // There are three outcomes once the parent has data. If nothing is loaded yet, it starts the
    // query. If the loaded data is empty, it shows the no-data stub. Otherwise it redraws the
    // list. While the parent is still loading, it only shows the loading state, and
    // parentLoadingComplete calls back here later. Any exception is logged and dropped.
    try {
      if (mParent.isDataLoaded()) {
        if (!mMetadata.loaded) {
          firstStartLoadBegin();
          mLoader.execute();
        } else if (mMetadata.data.size() == 0) {
          setNoDataStub();
        } else {
          mExpandableListController.invalidate();
          firstStartLoadComplete();
        }
      } else {
        firstStartLoadBegin();
      }
    } catch (Exception e) {
      ALog.e(TAG, "Error: " + e);
    }
  }

  @Override
  public void setNoDataStub() {
    // getString throws IllegalStateException when the fragment is not attached; the stub is then
    // skipped.
    try {
      setStub(getStub(), R.drawable.stub_no_data, getString(R.string.text_stub_shopping_no_data), null, null, false);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setErrorStub() {
    try {
      setStub(getStub(), R.drawable.stub_common_error, getString(R.string.text_stub_shopping_error),
          getString(R.string.global_stub_submit_error_default), mRefreshAction, false);
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    // Children are either user entries (OtherInShoppingList) or merged IngredientHub rows.
    final ObjectBase object = mMetadata.data.get(groupPosition).children.get(childPosition);

    if (object instanceof OtherInShoppingList) {
      // User entries have no hub and are toggled one at a time.
      mParent.switchIngredientStatus(this, object);
    }

    if (object instanceof IngredientHub) {
      IngredientHub hub = ((IngredientHub) object);

      // Every merged entry in the hub is toggled together.
      mParent.switchIngredientStatus(this, hub.children);

      // hub.status still holds the value from before the click here; it is flipped only at the end
      // of this branch.
      if (hub.status) {
        AnalyticsEdaHelper.sendUIEvent("MarkIngredientByIngredients");
      } else {
        AnalyticsEdaHelper.sendUIEvent("UnmarkIngredientByIngredients");
      }

      final Map<Long, Map<Long, IngredientHub>> oldHubLinks;
      final Map<Long, Map<Long, IngredientHub>> newHubLinks;
      final Map<Long, IngredientHub> needToCombine;
      // The hub leaves the map matching its current status and joins the opposite one. Both maps
      // are keyed by measure id, then by ingredient id.
      if (hub.status) {
        oldHubLinks = mMetadata.completedLinks;
      } else {
        oldHubLinks = mMetadata.uncompletedLinks;
      }

      if (hub.status) {
        newHubLinks = mMetadata.uncompletedLinks;
      } else {
        newHubLinks = mMetadata.completedLinks;
      }

      // The hub must be registered under its measure id in the old map, otherwise this throws
      // NullPointerException. An inner map left empty is removed from the old map.
      needToCombine = oldHubLinks.get(hub.measure.id);
      needToCombine.remove(hub.id);
      if (needToCombine.size() == 0) {
        oldHubLinks.remove(hub.measure.id);
      }

      Map<Long, IngredientHub> combiner = newHubLinks.get(hub.measure.id);
      if (combiner == null) {
        combiner = new HashMap<Long, IngredientHub>();
        newHubLinks.put(hub.measure.id, combiner);
      }

      // If the target map already has a hub for this ingredient id, the clicked hub's entries are
      // added into it, summing their quantities; otherwise the clicked hub itself is stored there.
      if (combiner.size() == 0) {
        combiner.put(hub.id, hub);
      } else {
        IngredientHub tmp = combiner.get(hub.id);

        if (tmp == null) {
          combiner.put(hub.id, hub);
        } else {
          for (ObjectBase o : hub.children) {
            tmp.addIngredient((IngredientInShoppingList) o);
          }
        }
      }

      hub.status = !hub.status;
    }
    // Returning true marks the click as handled.
    return true;
  }

  @Override
  public void parentLoadingComplete() {
    refreshData();
  }

  @Override
  public void invalidateData() {
    mExpandableListController.invalidate();
  }

  @Override
  public void resetData() {
    // Drops the saved expansion state and the loaded data without starting a reload.
    mControllerState = null;
    mLoader.clear();
  }

  @Override
  public void clearData() {
    // clear sets loaded to false, so the refreshData call starts a new query once the parent has
    // data.
    mLoader.clear();
    refreshData();
  }

  @Override
  public void addUserIngredient(OtherInShoppingList object) {
    // Before the first load finishes there is no list to add to; the entry is left for the query,
    // which reads the parent's user ingredients itself.
    if (!mMetadata.loaded) {
      return;
    }

    GroupHolder holder = null;

    for (GroupHolder h : mMetadata.data) {
      // The group with an empty short name is the user-ingredient group, built the same way as in
      // the query below.
      if (((GroupingTag) h.group).shortName.contentEquals("")) {
        holder = h;
        break;
      }
    }

    if (holder == null) {
      // здесь только User Ingredients
      String name = getString(R.string.title_shopping_section_other);
      String color = getString(R.string.title_shopping_section_other_color);
      GroupingTag group = new GroupingTag(0, name, "", 0, color);

      holder = new GroupHolder(group, group.color);
      mMetadata.data.add(holder);
    }

    holder.children.add(object);

    // Rebuilds the adapter so the new child is shown.
    loadingComplete();
  }

  @Override
  public void changedData(ObjectBase object) {
    mControllerState = mExpandableListController.getState();
    clearData();
  }

  /**
   * Each call builds a new adapter over the shared mMetadata.data list. The closing refreshData
   * sees loaded as true and either shows the stub or redraws the list, which finishes the load
   * cycle.
   */
  private void loadingComplete() {
    BribeliaExpandableAdapter adapter = new BribeliaExpandableAdapter(mMetadata.data, new ShoppingViewBinder(getActivity(),
        mExpandableListController));
    mExpandableListView.setAdapter(adapter);
    mExpandableListController.setData(mMetadata.data, mControllerState);
    currentAdapter = adapter;

    refreshData();
  }

  /*
   * Data loading
   */
  private class DataLoader extends SimpleQueryLoader {
    @Override
    public void onSuccess(RequestResult<?> requestResult, Object data) {
      super.onSuccess(requestResult, data);

      // Copies into the existing collections of the final mMetadata instead of replacing them, so
      // the list handed to the adapter and controller keeps its identity.
      final Metadata metadata = (Metadata) data;

      mMetadata.data.clear();
      mMetadata.data.addAll(metadata.data);

      mMetadata.completedLinks.clear();
      mMetadata.completedLinks.putAll(metadata.completedLinks);

      mMetadata.uncompletedLinks.clear();
      mMetadata.uncompletedLinks.putAll(metadata.uncompletedLinks);

      mMetadata.hubLinks.clear();
      mMetadata.hubLinks.putAll(metadata.hubLinks);

      mMetadata.loaded = true;

      loadingComplete();
    }

    @Override
    public Future<?> createAndStartTask() {
      // Builds a separate Metadata inside the task and does not touch mMetadata, which is only
      // filled in onSuccess.
      final OnlineQueryExecutor.QueryRunnable<Metadata> runnable = new OnlineQueryExecutor.QueryRunnable<Metadata>(this) {
        @Override
        protected Metadata execute() throws Exception {
          final Metadata metadata = new Metadata();

          // берем теги, которые относятся к покупкам
          final ObjectList<GroupingTag> tags = OfflineTagProvider.getInstance().getGroupingTagList(
              getActivity(), TagFilterFragment.Type.SHOPPING_LIST);

          // A copy of the parent's ingredient list. Every tag scans the whole copy, and each entry
          // joins the groups whose short name matches its ingredient's grouping tag.
          final List<IngredientInShoppingList> tmpIngredietns = new ArrayList<IngredientInShoppingList>(
              mParent.getIngredients());
          for (int i = 0; i < tags.size(); i++) {
            GroupingTag tag = tags.get(i);

            GroupHolder holder = new GroupHolder(tag, tag.color);

            for (int j = tmpIngredietns.size() - 1; j >= 0; j--) {
              IngredientInShoppingList ingredient = tmpIngredietns.get(j);

              if (ingredient.ingredient.groupingTagShortName.contentEquals(tag.shortName)) {
                Map<Long, IngredientHub> combiner;

                // For example, two uncompleted entries of ingredient 7 in measure 3 with
                // quantities 200 and 150 share the hub uncompletedLinks[3][7], which gets quantity
                // 350 and two children. A completed entry of the same ingredient gets its own hub
                // in completedLinks.
                if (ingredient.status) {
                  if (metadata.completedLinks.containsKey(ingredient.measure.id)) {
                    combiner = metadata.completedLinks.get(ingredient.measure.id);
                  } else {
                    combiner = new HashMap<Long, IngredientHub>();
                    metadata.completedLinks.put(ingredient.measure.id, combiner);
                  }
                } else {
                  if (metadata.uncompletedLinks.containsKey(ingredient.measure.id)) {
                    combiner = metadata.uncompletedLinks.get(ingredient.measure.id);
                  } else {
                    combiner = new HashMap<Long, IngredientHub>();
                    metadata.uncompletedLinks.put(ingredient.measure.id, combiner);
                  }
                }

                IngredientHub hub = null;
                if (combiner.containsKey(ingredient.ingredient.id)) {
                  hub = combiner.get(ingredient.ingredient.id);
                } else {
                  hub = new IngredientHub(ingredient);

                  combiner.put(hub.id, hub);
                  // Only a newly created hub becomes a row; later matching entries are just added
                  // into it.
                  holder.children.add(hub);
                }
                hub.addIngredient(ingredient);
                // Links each source entry to the hub that holds it.
                metadata.hubLinks.put(ingredient, hub);
              }
            }
            // Tags with no matching ingredients produce no group.
            if (holder.children.size() > 0) {
              metadata.data.add(holder);
            }
          }

          // User ingredients go in as-is, unmerged, in a last group with id 0 and an empty short
          // name.
          if (mParent.getUserIngredients().size() > 0) {
            String name = getString(R.string.title_shopping_section_other);
            String color = getString(R.string.title_shopping_section_other_color);
            GroupingTag group = new GroupingTag(0, name, "", 0, color);

            GroupHolder holder = new GroupHolder(group, group.color);
            holder.children.addAll(mParent.getUserIngredients());
            metadata.data.add(holder);
          }

          return metadata;
        }
      };

      return OfflineShoppingListProvider.getInstance().executeQuery(runnable);
    }

    public void clear() {
      // With loaded set to false, the next refreshData starts a new query.
      mMetadata.loaded = false;
      mMetadata.data.clear();
      mMetadata.completedLinks.clear();
      mMetadata.uncompletedLinks.clear();
      mMetadata.hubLinks.clear();
    }
  }

  /**
   * Result of one load: the groups to show plus lookup maps into their hub rows.
   */
  public static class Metadata {
    /**
     * Set to true only in onSuccess and reset by clear; it decides whether refreshData loads or
     * redraws.
     */
    public boolean loaded;
    public final List<GroupHolder> data = new ArrayList<GroupHolder>();
    /* во вложенной Map не учитывается MeasureFlat! */
    public final Map<Long, Map<Long, IngredientHub>> completedLinks = new HashMap<Long, Map<Long, IngredientHub>>();
    /**
     * Same layout as completedLinks, holding the hubs whose status is false.
     */
    public final Map<Long, Map<Long, IngredientHub>> uncompletedLinks = new HashMap<Long, Map<Long, IngredientHub>>();
    /**
     * Maps each IngredientInShoppingList entry to the hub it was merged into.
     */
    public final Map<ObjectBase, IngredientHub> hubLinks = new HashMap<ObjectBase, IngredientHub>();
  }

  /**
   * One list row that stands for all entries of one ingredient with the same measure and status.
   */
  public static class IngredientHub extends ObjectBase {
    private static final long serialVersionUID = 1616019801103835639L;
    /**
     * The running sum of the children's quantities, kept by addIngredient and removeIngredient.
     */
    public double quantity;
    public String tag = "";
    public List<ObjectBase> children = new ArrayList<ObjectBase>();
    public boolean status;
    public MeasureFlat measure;

    /**
     * The hub takes the ingredient's id, not the entry's id, and starts with no children; the
     * query calls addIngredient with the same entry right after creating it.
     */
    public IngredientHub(IngredientInShoppingList data) {
      this.id = data.ingredient.id;
      this.name = ((IngredientFlat) data.ingredient).name;
      this.status = data.status;
      this.measure = data.measure;
      this.tag = data.ingredient.groupingTagShortName;
    }

    public void addIngredient(IngredientInShoppingList ingredient) {
      this.quantity += ingredient.quantity;
      this.children.add(ingredient);
    }

    /**
     * Reverses addIngredient: subtracts the entry's quantity and removes it from children.
     */
    public void removeIngredient(IngredientInShoppingList ingredient) {
      this.quantity -= ingredient.quantity;
      this.children.remove(ingredient);
    }
  }
}
