/*
 * Displays a recipe's step photos as a swipeable pager, with each page showing one step's image
 * and description text. The step list, start page, parent id and recipe name come from the launch
 * intent built by createIntent, or from the saved state after recreation. PhotoAdapter inflates
 * page views, fills them from mSteps and keeps destroyed pages for reuse. As the user swipes,
 * setPrimaryItem records the visible index in mPosition. That index is saved with the other values
 * and sent as part of the analytics screen path in onStart.
 */
package ru.bribelia.eda.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.eda.R;
import ru.bribelia.eda.businesslayer.objects.StepBase;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;

public class StepsPhotoPagerActivity extends EdaFragmentActivity {
	public static final String TAG = "app.StepsPhotoPagerActivity";

	public static final String EXTRA_STEPS = TAG + "_steps";
	public static final String EXTRA_POSITION = TAG + "_position";
	public static final String EXTRA_PARENT_ID = TAG + "_parentId";
	public static final String EXTRA_RECIPE_NAME = TAG + "_recipeName";

	private PagerAdapter mAdapter;
	private ViewPager mViewPager;
	private ArrayList<StepBase> mSteps;
	private int mPosition;
	private long mParentId;
	private String mRecipeName;

	/**
	 * The steps extra is written only when steps is non-null; position, parent id and recipe name
	 * are always written.
	 */
	public static Intent createIntent(Context context, ArrayList<? extends StepBase> steps, int position, long parentId, String recipeName) {
		Intent intent = new Intent(context, StepsPhotoPagerActivity.class);
		if (steps != null) {
			intent.putParcelableArrayListExtra(EXTRA_STEPS, steps);
		}
		intent.putExtra(EXTRA_POSITION, position);
		intent.putExtra(EXTRA_PARENT_ID, parentId);
		intent.putExtra(EXTRA_RECIPE_NAME, recipeName);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the saved bundle wins over the launch intent, so the page last recorded
		// by setPrimaryItem is reopened instead of the one first requested.
		Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		mSteps = bundle.getParcelableArrayList(EXTRA_STEPS);
		mPosition = bundle.getInt(EXTRA_POSITION);
		mParentId = bundle.getLong(EXTRA_PARENT_ID);
		mRecipeName = bundle.getString(EXTRA_RECIPE_NAME);

		setContentView(R.layout.simple_photo_pager);

		mViewPager = (ViewPager)findViewById(R.id.photo_pager);
		if (mAdapter == null) {
			mAdapter = new PhotoAdapter(this);
		}

		mViewPager.setAdapter(mAdapter);
		// This must follow setAdapter, because the pager needs its pages before it can jump to
		// mPosition.
		mViewPager.setCurrentItem(mPosition);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * createView stores one of these as each page's tag, so fillView and clearView reach the child
	 * views without searching for them again.
	 */
	private class ViewHolder {
		View progress;
		ImageView image;
		TextView description;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match the intent extras, so onCreate reads either bundle with the same code.
		outState.putParcelableArrayList(EXTRA_STEPS, mSteps);
		outState.putInt(EXTRA_POSITION, mPosition);
		outState.putLong(EXTRA_PARENT_ID, mParentId);
		outState.putString(EXTRA_RECIPE_NAME, mRecipeName);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The position is passed as decimal text, so index 3 becomes "3".
		String path = AnalyticsEdaHelper.getFormedRecipePath(mParentId, mRecipeName, String.valueOf(mPosition));
		AnalyticsEdaHelper.sendScreenName(path);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This only records the index for saving and analytics; it does not move the pager.
	 */
	private void setCurrentItem(int position) {
		mPosition = position;
	}

	protected class PhotoAdapter extends PagerAdapter {
		private final LayoutInflater mInflater;
		/**
		 * destroyItem puts pages here and instantiateItem takes them back out, so its size is at
		 * most the number of pages currently detached.
		 */
		private final List<View> mRecycleBin;

		public PhotoAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRecycleBin = new ArrayList<View>();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Calls whose position is beyond the step list are ignored, so mPosition stays a valid
			// index into mSteps.
			if (getCount() > position) {
				setCurrentItem(position);
			}
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view;
			// The first recycled view is reused if any; otherwise a new page is inflated with its
			// ViewHolder.
			if (mRecycleBin.size() > 0) {
				view = mRecycleBin.remove(0);
			} else {
				view = createView(container);
			}

			container.addView(view);
			fillView(container, view, mSteps.get(position));
			return view;
		}

		@Override
		public int getItemPosition(Object object) {
			// Existing pages never move or disappear when the data set is reported as changed.
			return POSITION_UNCHANGED;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View)object;
			container.removeView(view);
			// Cancelling the pending image load first stops a late result from landing on this
			// view after it is reused for another step.
			clearView(view);
			mRecycleBin.add(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity with the view
			// is the test.
			return object.equals(view);
		}

		@Override
		public int getCount() {
			return mSteps.size();
		}

		protected View createView(ViewGroup parent) {
			View view = mInflater.inflate(R.layout.page_photo, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.progress = view.findViewById(R.id.photo_progress);
			viewHolder.image = (ImageView)view.findViewById(R.id.photo_image);
			viewHolder.description = (TextView)view.findViewById(R.id.photo_description);
			view.setTag(viewHolder);

			return view;
		}

		protected void fillView(ViewGroup parent, View view, StepBase item) {
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			// An empty photoUrl hides the progress view and clears the image. Otherwise
			// BitmapLoader loads the image into the view and is given the progress view.
			if (item.photoUrl.length() > 0) {
				BitmapLoader.getInstance().loadBitmapForView(viewHolder.image, null, item.photoUrl, null, viewHolder.progress);
			} else {
				ViewHelper.setBlockVisible(viewHolder.progress, false);
				viewHolder.image.setImageDrawable(null);
			}
			viewHolder.description.setText(item.description);
		}

		protected View clearView(View view) {
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			ImageLoader.getInstance().cancelDisplayTask(viewHolder.image);
			viewHolder.image.setImageDrawable(null);
			return view;
		}
	}
}
