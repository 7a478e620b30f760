/*
 * Animatable height property for views: writing sets the layout height and reapplies the params so
 * layout runs again, while reading returns the current laid-out height.
 */
package ru.bribelia.eda.widget;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

public class PropertyHeight extends Property<View, Integer> {

    private static final String PROPERTY_FIELD_HEIGHT = "height";

    public PropertyHeight() {
        super(Integer.class, PROPERTY_FIELD_HEIGHT);
    }

    @Override
    public void set(View view, Integer value) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Needs layout params already attached to the view; reassigning them requests a new
        // layout.
        params.height = value;
        view.setLayoutParams(params);
    }

    @Override
    public Integer get(View view) {
        return view.getHeight();
    }
}
