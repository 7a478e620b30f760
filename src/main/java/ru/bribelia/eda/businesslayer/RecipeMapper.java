/*
 * Converts ingredient objects from the recipe model into IngredientVO objects, one VO per input
 * item and in input order. Each list helper loops over its input and calls the matching
 * single-item mapper.
 */
package ru.bribelia.eda.businesslayer;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.eda.businesslayer.domain.IngredientVO;
import ru.bribelia.eda.businesslayer.objects.IngredientFlat;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;

public class RecipeMapper {

	public static List<IngredientVO> ingredientInRecipeToIngredientVO(ObjectList<IngredientInRecipe> ingredientInRecipes) {
		List<IngredientVO> ingredientVOList = new ArrayList<>();
		// An empty input yields an empty ArrayList. A null input throws NullPointerException when
		// the loop starts.
		for (IngredientInRecipe ingredientInRecipe : ingredientInRecipes) {
			ingredientVOList.add(mapperIngredientInRecipeToVO(ingredientInRecipe));
		}
		return ingredientVOList;
	}

	@NonNull
	public static IngredientVO mapperIngredientInRecipeToVO(IngredientInRecipe ingredientInRecipe) {
		// The last argument is true whenever ingredientId is nonzero; an ingredient with id 0 gets
		// false.
		return new IngredientVO(ingredientInRecipe.ingredientId, ingredientInRecipe.name, ingredientInRecipe
			.quantity, ingredientInRecipe.measure, ingredientInRecipe.ingredientId != 0);
	}

	public static List<IngredientVO> ingredientFlatToIngredientVO(List<IngredientFlat> ingredientInRecipes) {
		List<IngredientVO> ingredientVOList = new ArrayList<>();
		for (IngredientFlat ingredientFlat : ingredientInRecipes) {
			ingredientVOList.add(mapperIngredientFlatToVO(ingredientFlat));
		}
		return ingredientVOList;
	}

	@NonNull
	public static IngredientVO mapperIngredientFlatToVO(IngredientFlat ingredientFlat) {
		// Same argument order as the other mapper, but here the last argument comes directly from
		// hasDescription instead of being derived from the id.
		return new IngredientVO(ingredientFlat.id, ingredientFlat.name, ingredientFlat.quantity, ingredientFlat
			.measure, ingredientFlat.hasDescription);
	}
}
