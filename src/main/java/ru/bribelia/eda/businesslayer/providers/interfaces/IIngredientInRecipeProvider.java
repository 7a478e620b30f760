/*
 * Declares ingredient recalculation for a filter in two forms: a blocking call that returns
 * IngredientInRecipe objects and may throw cancel, API or JSON exceptions, and an rx Observable
 * that emits a list of IngredientVO.
 */
package ru.bribelia.eda.businesslayer.providers.interfaces;

import java.util.List;

import org.json.JSONException;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.filter.RecalculateIngretientsFilter;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;

import rx.Observable;

public interface IIngredientInRecipeProvider {

    ObjectList<IngredientInRecipe> recalculatePortions(RecalculateIngretientsFilter filter) throws BribeliaCancelException, BribeliaApiException, JSONException;

    Observable<List<IngredientVO>> recalculatePortionsAsync(RecalculateIngretientsFilter filter);
}
