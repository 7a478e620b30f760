/*
 * Shows one ingredient, fetched by the id passed in the arguments: its photo, name and
 * description, plus a link to its recipes. The first refreshData starts IngredientLoader, and a
 * successful load fills the views through fillData. Later refreshes, with mObject already present,
 * fill the views directly. Because the instance is retained, a loaded object survives recreation
 * and is not fetched again. The recipe link opens a filtered recipe list and waits for a result.
 */
package ru.bribelia.eda.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Future;

import ru.bribelia.android.global.app.BribeliaFragmentActivity;
import ru.bribelia.android.global.businesslayer.provider.RequestResult;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;
import ru.bribelia.android.global.util.BitmapLoader;
import ru.bribelia.eda.R;
import ru.bribelia.eda.app.FilterDashboardActivity;
import ru.bribelia.eda.businesslayer.OnlineIngredientProvider;
import ru.bribelia.eda.businesslayer.objects.IngredientFull;
import ru.bribelia.eda.helper.AnalyticsEdaHelper;

public class IngredientFragment extends EdaFragment<IngredientFull> {

	public static final String TAG = "fragments.IngredientFragment";

	/**
	 * Argument key for the ingredient id; saveFieldsAndData writes it back under the same key.
	 */
	public static final String EXTRA_INGRIDIENT_ID = TAG + "_ingredientId";

	private long mIngredientId;

	private final IngredientLoader mLoader = new IngredientLoader();

	/**
	 * Opens the recipe list filtered by the current ingredient with no tag filter, and asks for a
	 * result under REQUEST_CODE_CHANGED. It is attached only when fillData shows the search block.
	 */
	private final View.OnClickListener mShowClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = FilterDashboardActivity.getRecipeListWithIngredientIntent(getActivity(), TagFilterFragment.Type.NONE, mObject);
			startActivityForResult(intent, BribeliaFragmentActivity.REQUEST_CODE_CHANGED);
		}

	};

	public static IngredientFragment newInstance(Bundle arguments) {
		IngredientFragment fragment = new IngredientFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		AnalyticsEdaHelper.sendScreenName(AnalyticsEdaHelper.getFormedIngredientPath(mIngredientId));
	}

	@Override
	protected void initializeFieldsAndData(final Bundle extras, final boolean savedState) {
		super.initializeFieldsAndData(extras, savedState);

		// A missing key yields 0, which is then used as the id to request.
		mIngredientId = extras.getLong(EXTRA_INGRIDIENT_ID);

		// Keeps mObject across configuration changes, so refreshData can skip the network load.
		setRetainInstance(true);
	}

	@Override
	protected void saveFieldsAndData(final Bundle out) {
		super.saveFieldsAndData(out);

		out.putLong(EXTRA_INGRIDIENT_ID, mIngredientId);
	}

	@Override
	protected void onAttachLayout(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
		inflater.inflate(R.layout.layout_ingredient, container, true);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending load before the base teardown, so that onSuccess does not call
		// fillData for a fragment that is going away.
		mLoader.cancel();

		super.onDestroy();
	}

	@Override
	public void refreshData() {
		super.refreshData();

		// A null object means nothing has loaded yet, so the async request runs and its callback
		// fills the views. Otherwise the retained object is shown at once, and the first-load
		// state is marked complete here, because no loader callback will do it.
		if (mObject == null)
			mLoader.execute();
		else {
			fillData();
			firstStartLoadComplete();
		}
	}

	private void fillData() {

		final ImageView photo = (ImageView) getView().findViewById(R.id.ingredient_photo);
		// A photo counts only if it exists and has a non-empty url. Otherwise the drawable is
		// cleared, so an earlier image is not left showing.
		final boolean withPhoto = mObject.photo != null && mObject.photo.url.length() > 0 ? true : false;
		if (withPhoto)
			BitmapLoader.getInstance().loadBitmapForView(
					photo,
					null,
					mObject.photo.url,
					AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_show),
					null
					);
		else
			photo.setImageDrawable(null);

		final TextView name = (TextView) getView().findViewById(R.id.ingredient_name);
		name.setText(mObject.name);

		final TextView description = (TextView) getView().findViewById(R.id.ingredient_description);
		description.setText(mObject.description);

		final TextView search = (TextView) getView().findViewById(R.id.ingredient_search);
		// The link is shown only for more than one recipe. A count of 1 hides the block, while a
		// count of 5 shows it with the count and its Russian plural form taken from
		// R.array.recipes.
		final boolean withSearch = mObject.recipesCount > 1 ? true : false;
		if (withSearch) {
			search.setOnClickListener(mShowClick);

			final String recipes = StringHelper.formatRussianNumeral(getActivity(), mObject.recipesCount, R.array.recipes);
			final String text = getString(R.string.caption_ingredient_recipe_count, mObject.recipesCount, recipes);
			search.setText(text);
		}
		ViewHelper.setBlockPresent(search, withSearch);
	}

	protected class IngredientLoader extends AppendLoader {

		@Override
		public void onSuccess(RequestResult<?> requestResult, Object result) {
			// fillData reads mObject, so it runs after the base handling of the result.
			super.onSuccess(requestResult, result);

			fillData();
		}

		@Override
		public Future<?> startTask() {
			return OnlineIngredientProvider.getInstance().getAsync(mIngredientId, this);
		}

	}
}
