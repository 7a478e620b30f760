/*
 * Combines the offline and online recipe providers into RxJava Observables for callers.
 * Single-recipe and favourite-list lookups pass a local source, a remote source and a load type to
 * the inherited buildObservable, which selects or combines them. Portion recalculation reads the
 * stored recipe first and asks the server only when that recipe is the empty sentinel or was
 * stored for another portion count. The inherited scheduler transformer is then applied to that
 * chain.
 */
package ru.bribelia.eda.businesslayer;

import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.filter.RecipeFilter;
import ru.bribelia.eda.businesslayer.interactor.MainInteractor;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.RecipeFlat;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RecipeInteractor extends MainInteractor {

	/**
	 * Not a singleton: each call makes a new interactor that works on the io scheduler and
	 * delivers on Android's main thread.
	 */
	public static RecipeInteractor getInstance() {
		return new RecipeInteractor(Schedulers.io(), AndroidSchedulers.mainThread());
	}

	private RecipeInteractor(Scheduler threadExecutor, Scheduler postExecutionThread) {
		super(threadExecutor, postExecutionThread);
	}

	/**
	 * Returns the offline provider's observable unchanged: neither buildObservable nor the
	 * scheduler transformer is applied.
	 */
	public Observable<ObjectList<RecipeFlat>> getOldFavouritedList(RecipeFilter recipeFilter) {
		return OfflineRecipeProvider.getInstance().getFavouritedListObservable(recipeFilter);
	}

	public Observable<RecipeFull> getRecipeById(long recipeId, @LoadType int type) {
		return buildObservable(OfflineRecipeProvider.getInstance().getRecipeById(recipeId),
			OnlineRecipeProvider.getInstance().getRecipeById(recipeId), type);
	}

	public Observable<ObjectList<RecipeFull>> getFavoriteList(RecipeFilter recipeFilter, @LoadType int type) {
		return buildObservable(OfflineRecipeProvider.getInstance().getFavouritedRecipeList(recipeFilter),
			OnlineRecipeProvider.getInstance().getFavoriteList(recipeFilter), type);
	}

	public Observable<List<IngredientVO>> recalculatePortions(final RecalculateIngretientsFilter
					   recalculateIngretientsFilter, @LoadType int type) {
		return OfflineRecipeProvider.getInstance()
			.getRecipeById(recalculateIngretientsFilter.getRecipeId())
			.flatMap(new Func1<RecipeFull, Observable<List<IngredientVO>>>() {
				@Override
				public Observable<List<IngredientVO>> call(RecipeFull recipeFull) {
					// An identity check against RECIPE_FULL_EMPTY detects the empty sentinel. For
					// example, a stored recipe for 4 portions with a filter asking for 4 maps the
					// local ingredients, while a request for 6 goes to the server.
					return recipeFull != RecipeFull.RECIPE_FULL_EMPTY
						&& recipeFull.portionsCount == recalculateIngretientsFilter.getPortionsCount() ?
						getIngredientVOByRecipe(recipeFull) : OnlineIngredientInRecipeProvider.getInstance()
						.recalculatePortionsAsync(recalculateIngretientsFilter);
				}
			})
			.compose(getSchedulersTransformer());
	}

	/**
	 * Emits the stored ingredient list once and then completes.
	 */
	private Observable<List<IngredientVO>> getIngredientVOByRecipe(final RecipeFull recipeFull) {
		// recipeFull.ingredients is read only when the observable is subscribed, not when this
		// method is called.
		return Observable.create(new Observable.OnSubscribe<List<IngredientFlat>>() {
			@Override
			public void call(Subscriber<? super List<IngredientFlat>> subscriber) {
				subscriber.onNext(recipeFull.ingredients);
				subscriber.onCompleted();
			}
		}).map(new Func1<List<IngredientFlat>, List<IngredientVO>>() {
			@Override
			public List<IngredientVO> call(List<IngredientFlat> ingredientFlats) {
				// Conversion is delegated to RecipeMapper, so the VO flag comes from each
				// ingredient's hasDescription.
				return RecipeMapper.ingredientFlatToIngredientVO(ingredientFlats);
			}
		});
	}
}
