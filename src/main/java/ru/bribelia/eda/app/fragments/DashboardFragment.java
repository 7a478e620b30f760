/*
 * Builds the app's main menu inside a scroller as category headers and items; each item logs an
 * analytics event and opens another screen. refreshData shows the user's name on the login item
 * and turns on or off the items that need an account, treating a current user id of 0 as logged
 * out. A MenuController fills a section listing other apps from an ad URL. A process-wide
 * timestamp decides whether enough time has passed, one hour, since it was last marked. The host
 * activity must implement IDashboardManager, which the login item uses to start authorization.
 */
package ru.bribelia.eda.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.bribelia.android.global.fragment.BribeliaFragment;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.businesslayer.objects.UserFlat;
import ru.bribelia.eda.helper.AdsHelper;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;
import ru.rambler.common.ad.otherapps.ItemData;
import ru.rambler.common.ad.otherapps.MenuController;

public class DashboardFragment extends BribeliaFragment
{
  public static final String TAG = "fragments.DashboardFragment";

  /**
   * Set in onAttach by casting the host activity; a host that does not implement the interface
   * throws ClassCastException there.
   */
  private IDashboardManager mManager;

  private View mItemRecipesAll;
  private View mItemPreferences;
  private View mItemLogin;
  private View mItemRecipesFavorite;
  private View mItemShopingList;
  private View mItemSubscriptionFeed;
  private View mItemPrivacyPolicy;

  /**
   * Items that need a logged-in user, which refreshData enables only when the current user id is
   * non-zero. The login item is left out because it works in both states.
   */
  private View[] mLoginDependetViews;

  private MenuController mOtherAppsController;

  /**
   * Static, so the hourly check is shared by every instance in the process and survives view
   * rebuilds.
   */
  private static long mOtherAppsLoadTime = 0;

  public static DashboardFragment newInstance(Bundle args)
  {
    DashboardFragment fragment = new DashboardFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void initializeFieldsAndData(Bundle args, boolean restore)
  {
    super.initializeFieldsAndData(args, restore);
    // Retained, so fields survive configuration changes while the view is rebuilt through
    // onAttachLayout.
    setRetainInstance(true);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    mManager = (IDashboardManager) activity;
  }

  @Override
  public void onAttachLayout(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
  {
    inflater.inflate(R.layout.layout_dashboard, parent, true);

    final ViewGroup scrollContent = (ViewGroup) parent.findViewById(R.id.view_scroller);

    // The screen name sent to analytics reflects the login state at the time the layout is built.
    if (EdaApplication.getRegistry().getCurrentUserId() == 0)
    {
      AnalyticsEdaHelper.sendScreenName("menu-unauth");
    } else
    {
      AnalyticsEdaHelper.sendScreenName("menu-auth");
    }

    // Items appear in the order added. First come all recipes and the debug-only preferences. Then
    // the profile category: login, favourites, shopping list and subscriptions. Then the
    // other-apps section, and last the misc category with the privacy policy.
    mItemRecipesAll = addItem(getString(R.string.caption_dashboard_recipes_all), 0, scrollContent);
    mItemRecipesAll.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AnalyticsEdaHelper.sendUIEvent("menuAllRecipes");
        Intent intent = FilterDashboardActivity.getRecipeListIntent(getActivity(), TagFilterFragment.Type.RECIPE_LIST);
        DashboardFragment.this.startActivity(intent);
      }
    });

    // The preferences entry exists only in debuggable builds; otherwise mItemPreferences stays
    // null.
    if (EdaApplication.isDebugable)
    {
      mItemPreferences = addItem(getString(R.string.caption_dashboard_preferences), 0, scrollContent);
      mItemPreferences.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Intent intent = DashboardActivity.getPreferencesIntent(DashboardFragment.this.getActivity());
          DashboardFragment.this.startActivity(intent);
        }
      });
    }

    addCategory(getString(R.string.caption_dashboard_category_profile), scrollContent);

    mItemLogin = addItem(getString(R.string.caption_dashboard_login), 0, scrollContent);
    mItemLogin.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Login state is checked at click time, so the same item opens authorization when logged
        // out and the user's profile when logged in.
        if (EdaApplication.getRegistry().getCurrentUserId() == 0)
        {
          AnalyticsEdaHelper.sendUIEvent("menuLogin");
          mManager.startAuthorization();
        } else
        {
          AnalyticsEdaHelper.sendUIEvent("menuProfile");
          Intent intent = DashboardActivity.getUserIntent(DashboardFragment.this.getActivity(), EdaApplication.getRegistry().getCurrentUserId());
          DashboardFragment.this.startActivity(intent);
        }
      }
    });

    mItemRecipesFavorite = addItem(getString(R.string.caption_dashboard_recipes_favorite), 0, scrollContent);
    mItemRecipesFavorite.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AnalyticsEdaHelper.sendUIEvent("menuRecipeBook");
        Intent intent = DashboardActivity.getFavouritesIntent(DashboardFragment.this.getActivity());
        DashboardFragment.this.startActivity(intent);
      }
    });

    mItemShopingList = addItem(getString(R.string.caption_dashboard_shopping_list), 0, scrollContent);
    mItemShopingList.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AnalyticsEdaHelper.sendUIEvent("menuShoppingList");
        Intent intent = DashboardActivity.getShoppingIntent(DashboardFragment.this.getActivity());
        DashboardFragment.this.startActivity(intent);
      }
    });

    mItemSubscriptionFeed = addItem(getString(R.string.caption_dashboard_subscribes), 0, scrollContent);
    mItemSubscriptionFeed.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AnalyticsEdaHelper.sendUIEvent("menuSubscriptions");
        // Passes the current user id; refreshData keeps this item disabled while that id is 0.
        Intent intent = DashboardActivity.getUserSubscriptionFeedIntent(DashboardFragment.this.getActivity(), EdaApplication.getRegistry().getCurrentUserId());
        DashboardFragment.this.startActivity(intent);
      }
    });

    mLoginDependetViews = new View[]{mItemRecipesFavorite, mItemShopingList, mItemSubscriptionFeed};

    long newSamplingTime = System.nanoTime();
    // 3600000000000 ns is one hour. Example: if the timestamp was set at T, a view built at T plus
    // 30 minutes gets false and keeps T. One built at T plus 61 minutes gets true, and the
    // timestamp moves to now.
    boolean isSamplingTimeExpired = (mOtherAppsLoadTime + 3600000000000L < newSamplingTime);
    if (isSamplingTimeExpired)
    {
      /* Топ ранее не загружался или загружен больше часа назад */
      mOtherAppsLoadTime = newSamplingTime;
    }

    // The expiry flag goes to the controller's constructor. The overrides build its header, items
    // and expand and collapse rows from dashboard layouts inflated against scrollContent.
    mOtherAppsController = new MenuController(scrollContent, getActivity(), isSamplingTimeExpired, true)
    {
      @Override
      protected View createHeader()
      {
        return DashboardFragment.this.createCategoryView(DashboardFragment.this.getString(R.string.caption_dashboard_other_apps), scrollContent);
      }

      @Override
      protected View createItem(ItemData itemData, boolean showBigIcon)
      {
        final View view = DashboardFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_app, scrollContent, false);
        setupItem(view, itemData, R.id.item_dashboard_caption, R.id.item_dashboard_app_icon);
        // Sent as each item view is built, after setupItem has filled the caption, so the event
        // carries that app's caption text.
        AnalyticsEdaHelper.sendUIEvent("openAnotherApp",
          ((TextView) view.findViewById(R.id.item_dashboard_caption)).getText().toString());
        return view;
      }

      @Override
      protected View createItemExpand(int numRemain)
      {
        return DashboardFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_expand, scrollContent, false);
      }

      @Override
      protected View createItemCollapse()
      {
        return DashboardFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_collapse, scrollContent, false);
      }
    };
    // The ad URL from resources gets targeting parameters for this activity appended before
    // loading.
    mOtherAppsController.startLoad(AdsHelper.appendTargetParameters(getString(R.string.adfox_otherapps), getActivity()));

    addCategory(getString(R.string.caption_dashboard_category_misc), scrollContent);

    mItemPrivacyPolicy = addItem(getString(R.string.caption_dashboard_privacy_policy), 0, scrollContent);
    mItemPrivacyPolicy.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Opens the privacy policy URL from resources in whatever app handles ACTION_VIEW for it.
        Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    firstStartLoadComplete();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();

    // Bitmaps are recycled with the view. Because the fragment is retained, onAttachLayout builds
    // a new controller when the view is recreated.
    if (mOtherAppsController != null)
    {
      mOtherAppsController.recycleBitmaps();
      mOtherAppsController = null;
    }
  }

  @Override
  public void refreshData()
  {
    super.refreshData();
    boolean isUserAuthorized = (EdaApplication.getRegistry().getCurrentUserId() != 0);
    if (isUserAuthorized)
    {
      // The registry is cast to EdaRegistry and its current user to UserFlat to get the name for
      // the caption pattern.
      fillItem(mItemLogin,
        getString(R.string.caption_dashboard_user_pattern, ((UserFlat) ((EdaRegistry) EdaApplication.getRegistry()).getCurrentUser()).name),
        0);
    } else
    {
      fillItem(mItemLogin, getString(R.string.caption_dashboard_login), 0);
    }

    // Runs on each refresh, so logging in or out updates these three items without rebuilding the
    // layout.
    for (View v : mLoginDependetViews)
    {
      ViewHelper.setBlockEnabled(v, isUserAuthorized);
    }
  }

  private View addCategory(String caption, ViewGroup viewParent)
  {
    // Creation is kept apart from adding so the MenuController header can reuse the category
    // layout without being appended here.
    View view = createCategoryView(caption, viewParent);
    viewParent.addView(view);
    return view;
  }

  private View createCategoryView(String caption, ViewGroup viewParent)
  {
    View result = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard_category, viewParent, false);
    TextView text = (TextView) result.findViewById(R.id.item_dashboard_caption);
    text.setText(caption);
    return result;
  }

  private View addItem(String caption, int count, ViewGroup viewParent)
  {
    View view = createItemView(caption, count, viewParent);
    viewParent.addView(view);
    return view;
  }

  private View createItemView(String caption, int count, ViewGroup viewParent)
  {
    // Inflated with attachToRoot false, so the caller chooses where it goes; addItem appends it to
    // the end of the parent.
    View result = getActivity().getLayoutInflater().inflate(R.layout.item_dashboard, viewParent, false);
    fillItem(result, caption, count);
    return result;
  }

  private View addViewItem(int itemLayout, ViewGroup viewParent)
  {
    View result = getActivity().getLayoutInflater().inflate(itemLayout, viewParent, false);
    viewParent.addView(result);
    return result;
  }

  private void fillItem(View item, String caption, int count)
  {
    TextView text = ((TextView) item.findViewById(R.id.item_dashboard_caption));
    text.setText(caption);
    // A count of 0 or less hides the value field and leaves its previous text as it was. Every
    // item here is built with 0, so no count shows.
    boolean showCount = count > 0;
    TextView value = ((TextView) item.findViewById(R.id.item_dashboard_value));
    if (showCount)
    {
      value.setText(Integer.toString(count));
    }
    ViewHelper.setBlockPresent(value, showCount);
  }

  /**
   * Callbacks the host activity must provide; this fragment calls only startAuthorization.
   */
  public interface IDashboardManager
  {
    void showFragment(Fragment fragment, String tag);

    void startAuthorization();
  }
}
