/*
 * Pairs a recipe id with a portions count. Both are fixed at construction because the class
 * exposes getters only.
 */
package ru.bribelia.eda.businesslayer.filter;

public class RecalculateIngretientsFilter {

    private long recipeId;
    private int portionsCount;

    public RecalculateIngretientsFilter(long recipeId, int portionsCount) {
        this.recipeId = recipeId;
        this.portionsCount = portionsCount;
    }

    public long getRecipeId() {
        return recipeId;
    }

    public int getPortionsCount() {
        return portionsCount;
    }
}
