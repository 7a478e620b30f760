/*
 * Holds one ingredient's id, name, quantity, measure and description flag, all set through the
 * single constructor. Only the name and the flag have setters, so quantity, measure and id keep
 * their constructed values.
 */
package ru.bribelia.eda.businesslayer.domain;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.eda.businesslayer.objects.MeasureFlat;

public class IngredientVO extends ObjectBase {

    private String ingredientName;
    private double quantity;
    private MeasureFlat measure;
    private boolean hasDescription;

    /**
     * Assigns the id field inherited from ObjectBase, which getId later returns.
     */
    public IngredientVO(long id, String ingredientName, double quantity, MeasureFlat measure, boolean hasDescription) {
        this.id = id;
        this.ingredientName = ingredientName;
        this.quantity = quantity;
        this.measure = measure;
        this.hasDescription = hasDescription;
    }

    public void setIngredientName(String ingredientName) {
        this.ingredientName = ingredientName;
    }

    public void setHasDescription(boolean hasDescription) {
        this.hasDescription = hasDescription;
    }

    /**
     * Returns the flag set by the constructor or by setHasDescription.
     */
    public boolean isHasDescription()
    {
        return hasDescription;
    }

    public String getIngredientName() {
        return ingredientName;
    }

    public double getQuantity() {
        return quantity;
    }

    public MeasureFlat getMeasure() {
        return measure;
    }

    /**
     * Reads the inherited id rather than a field declared here.
     */
    public long getId() {
        return id;
    }
}
