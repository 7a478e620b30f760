/*
 * Shows a list of ads for other apps inside a frame that stacks a full-size list, a centered
 * progress spinner and a centered message text. startLoad creates an OtherAppsAdHandler for a URL,
 * or reuses the current one, and registers this view as its observer. The handler then calls load,
 * which copies the parsed items into the list the adapter wraps, or noData, which shows an error
 * or empty message. Rows are built by a pluggable ItemViewFactory, or by a default one that picks
 * a header or app row from the item type. recycleBitmaps drops the handler, so the next startLoad
 * builds a fresh one.
 */
package ru.rambler.common.ad.otherapps;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.rambler.common.ad.AdContentObserver;
import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;

public class OtherAppsView extends FrameLayout implements AdContentObserver, AdapterView.OnItemClickListener {
	private static final String TAG = OtherAppsView.class.getName();
	
	/**
	 * Default message shown by getInfoText on error when no string resource id is set;
	 * MESSAGE_NO_DATA is the counterpart for an empty result.
	 */
	private static final String MESSAGE_ERROR="Не удалось загрузить данные";
	private static final String MESSAGE_NO_DATA="Данные отсутствуют";

	private Context context;
	private OtherAppsAdHandler adHandler;
	private ArrayAdapter<ItemData> adapter;
	private List<ItemData> items;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView infoText;
	private Resources resources;
	
	/**
	 * These three ids may be null, meaning no row background and the built-in MESSAGE_* texts.
	 */
	private Integer resIdItemBackground;
	private Integer resIdTextError;
	private Integer resIdTextNoData;
	private ItemViewFactory itemViewFactory;

	public OtherAppsView(Context context) {
		super(context);
		init(context);
	}

	public OtherAppsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OtherAppsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public boolean startLoadWithObserver(AdContentObserver observer, boolean isFirstLoad) {
		return startLoadWithObserver(observer, null, isFirstLoad);
	}

	/**
	 * The view starts its own load first, then registers the extra observer on the same handler,
	 * so the result comes from that second registration. A null observer throws before any load
	 * starts.
	 */
	public boolean startLoadWithObserver(AdContentObserver observer, String url, boolean isFirstLoad) {
		if(observer==null) {
			throw new NullPointerException("Parameter \"observer\" cannot be null");
		}
		startLoad(url, isFirstLoad);
		return adHandler.startLoading(observer);
	}

	public boolean startLoad(boolean isFirstLoad) {
		return startLoad(null, isFirstLoad);
	}

	/**
	 * A new handler is built only when there is none or the last one ended in NoData, so in any
	 * other state the url argument is ignored. adapter.clear() empties items, because the adapter
	 * wraps that list. If startLoading returns false and data is already Loaded, the list is only
	 * refreshed.
	 */
	public boolean startLoad(String url, boolean isFirstLoad) {
		if((adHandler == null) || (adHandler.getState() == AdHandler.State.NoData)) {
			adapter.clear();
			adHandler = new OtherAppsAdHandler(context, url==null?appendTargetParameters(OtherAppsAdHandler.DEFAULT_URL):url, isFirstLoad);
		}
		if(adHandler.startLoading(this)) {
			return true;
		} else {
			if (adHandler.getState() == AdHandler.State.Loaded) {
				adapter.notifyDataSetChanged();
			}
			return false;
		}
	}

	/**
	 * Appends with "&", so url must already contain a query. Example: "h?a=1" on a 720x1280 screen
	 * at density 2.0 in package p gives "h?a=1&puid13=720&puid14=1280&puid15=2.0&puid16=p".
	 */
	public String appendTargetParameters(String url) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		String packageName = context.getPackageName();
		String res = url + "&puid13="+metrics.widthPixels+"&puid14="+metrics.heightPixels+"&puid15="+metrics.density+"&puid16="+packageName; 
		return res;
	}

	/**
	 * False when there is no handler, no data, or an empty item list.
	 */
	public boolean hasData() {
		return hasExtraData(getAdData());
	}

	public List<ItemData> getData() {
		AdData adData = getAdData();
		return OtherAppsAdHandler.getExtraData(adData);
	}
	
	public ArrayAdapter<ItemData> getAdapter() {
		return adapter;
	}
	
	public ListView getListView() {
		return listView;
	}

	public void recycleBitmaps() {
		if(adHandler != null) {
			adHandler.recycleBitmaps();
			adHandler = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the items list, because that list backs the adapter.
		ItemData data = adapter.getItem(position);
		if(data!=null) {
			adHandler.handleItemClick(data);
		}
	}
	
	public Integer getResIdTextError() {
		return resIdTextError;
	}
	
	public void setResIdTextError(Integer resIdTextError) {
		this.resIdTextError = resIdTextError;
	}
	
	public Integer getResIdTextNoData() {
		return resIdTextNoData;
	}
	
	public void setResIdTextNoData(Integer resIdTextNoData) {
		this.resIdTextNoData = resIdTextNoData;
	}
	
	public boolean hasErrors() {
		// Reports no errors when no handler exists.
		return adHandler != null ? adHandler.hasErrors() : false;
	}
	
	public void setListDivider(int resourceId) {
		listView.setDivider(context.getResources().getDrawable(resourceId));
	}
	
	/**
	 * Applied only when a row view is first created, so rows that are already built and recycled
	 * keep their old background.
	 */
	public void setItemBackground(Integer backgroundId) {
		this.resIdItemBackground = backgroundId;
	}
	
	public void setItemViewFactory(ItemViewFactory factory) {
		itemViewFactory = factory;
	}
	
	// ******************************************************** AdContentObserver implementation
	@Override
	public void load(AdData adData) {
		// Both the spinner and the message are hidden even when extra is null; in that case the
		// previously shown items stay.
		progressBar.setVisibility(View.GONE);
		infoText.setVisibility(View.GONE);
		@SuppressWarnings("unchecked")
		ArrayList<ItemData> data = (ArrayList<ItemData>) adData.extra;
		if (data!=null) {
			items.clear();
			items.addAll(data);
			adapter.notifyDataSetChanged();
		}
		// The banner show is reported on every load callback, whether or not extra held items.
		adHandler.performBannerShow(null);
	}

	@Override
	public void noData() {
		// The list is left as it is; only the message shown in front of it changes.
		progressBar.setVisibility(View.GONE);
		infoText.setText(getInfoText(hasErrors()));
		infoText.setVisibility(View.VISIBLE);
	}

	// ******************************************************** private methods
	
	protected static boolean hasExtraData(AdData adData) {
		List<ItemData> data = OtherAppsAdHandler.getExtraData(adData);
		return !((data==null) || data.isEmpty());
	}
	
	private AdData getAdData() {
		return adHandler!=null ? adHandler.getData() : null;
	}
	
	/**
	 * The adapter, list and overlays are built once per view, and every constructor funnels here.
	 */
	private void init(Context ctx) {
		this.context = ctx;
		this.resources = ctx.getResources();
		items = new ArrayList<ItemData>();
		// The resource id -1 is never used, because getView is overridden; rows come only from the
		// factory.
		adapter = new ArrayAdapter<ItemData>(ctx, -1, items) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ItemData item = getItem(position);
				// The factory is read on every call, so setItemViewFactory takes effect at the
				// next redraw.
				return (itemViewFactory==null ? ITEM_FACTORY_DEFAULT : itemViewFactory).getView(item, position, convertView, parent);
			}
		};
		
		listView = new ListView(ctx);
		progressBar = new ProgressBar(ctx, null, android.R.style.Widget_ProgressBar_Large);
		infoText = new TextView(ctx);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The spinner starts visible and the message hidden, so a fresh view shows loading until
		// load or noData runs.
		infoText.setVisibility(View.GONE);

		FrameLayout.LayoutParams lpListView = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		FrameLayout.LayoutParams lpProgressBar = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpProgressBar.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams lpInfoText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpInfoText.gravity=Gravity.CENTER;

		listView.setLayoutParams(lpListView);
		progressBar.setLayoutParams(lpProgressBar);
		infoText.setLayoutParams(lpInfoText);

		// Children added later are drawn on top, so the spinner and message overlay the list.
		addView(listView);
		addView(progressBar);
		addView(infoText);
	}
	
	public interface ItemViewFactory {
		public View getView(ItemData itemData, int position, View convertView, ViewGroup parent);
	}
	
	/**
	 * These match the type values XmlParser assigns: 1 when IsHeader is "true", otherwise 0.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	public List<ItemData> getAdapterItems() {
		return items;
	}
	private CharSequence getInfoText(boolean inError) {
		// An error takes precedence; each branch uses its resource string when set, else the
		// built-in text.
		return inError ? (resIdTextError == null ? MESSAGE_ERROR : context.getString(resIdTextError)) 
				: (resIdTextNoData == null ? MESSAGE_NO_DATA : context.getString(resIdTextNoData));
	}

	private final ItemViewFactory ITEM_FACTORY_DEFAULT = new ItemViewFactory() {
		@Override
		public View getView(ItemData itemData,
				int position, View convertView, ViewGroup parent) {
			int type = itemData.type;
			View view;
			switch(type) {
			case TYPE_ITEM: view = getAppItem(itemData, convertView);break;
			case TYPE_HEADER: view = getHeaderItem(itemData, convertView);break;
			// Unknown types are logged and drawn as an ordinary app row rather than failing.
			default: 
				Log.w(TAG, "Invalid item type: "+type);
				view = getAppItem(itemData, convertView);
			}
			return view;
		}
		
		private View getHeaderItem(ItemData itemData, View convertView) {
			HeaderItem view;
			ItemHolder holder;
			// A recycled view is reused only when its exact class matches, so header and app rows
			// never swap. Its ItemHolder is kept in the view tag, which is set on creation.
			if (convertView!=null && convertView.getClass()==HeaderItem.class) {
				view = (HeaderItem) convertView;
				holder = (ItemHolder) view.getTag();
			} else {
				view = new HeaderItem(context);
				holder = new ItemHolder(view);
				view.setTag(holder);
				if(resIdItemBackground != null) {
					view.setBackgroundResource(resIdItemBackground);
				}
			}
			holder.setData(resources, itemData);

			return view;
		}

		protected View getAppItem(ItemData itemData, View convertView) {
			AppListItem view;
			ItemHolder holder;
			if (convertView!=null && convertView.getClass()==AppListItem.class) {
				view = (AppListItem) convertView;
				holder = (ItemHolder) view.getTag();
			} else {
				view = new AppListItem(context);
				holder = new ItemHolder(view);
				view.setTag(holder);
				if(resIdItemBackground != null) {
					view.setBackgroundResource(resIdItemBackground);
				}
			}
			holder.setData(resources, itemData);
			
			return view;
		}
	};
}
