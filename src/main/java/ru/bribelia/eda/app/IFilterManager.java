package ru.bribelia.eda.app;

import ru.bribelia.eda.businesslayer.objects.IngredientBase;

/**
 * Filter state of the recipe list host: the fragments read the current tags, query and ingredient
 * and listen for their changes.
 */
public interface IFilterManager {

    /**
     * A listener stays registered until removed, so each add needs a matching remove.
     */
    void addFilterListener(FilterDashboardActivity.IFilterListener listener);

    /**
     * Removing a listener that was never added does nothing.
     */
    void removeFilterListener(FilterDashboardActivity.IFilterListener listener);

    /**
     * Null when the list is not limited to one ingredient.
     */
    IngredientBase getIngredient();

    /**
     * Null or empty when there is no text search.
     */
    String getQuery();

    /**
     * Chosen tags for the API tags parameter; null or empty when none is chosen.
     */
    String getTags();
}
