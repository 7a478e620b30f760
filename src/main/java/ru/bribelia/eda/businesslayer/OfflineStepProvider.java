/*
 * Reads and writes recipe steps in the "step" table through one shared instance. getListForRecipe
 * asks the base provider's getLinked for step rows linked to a recipe id and maps the cursor to
 * StepFlat objects. insert and both delete overloads pass the table name to the matching base
 * methods.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.eda.businesslayer.objects.StepBase;
import ru.bribelia.eda.businesslayer.objects.StepFlat;

public class OfflineStepProvider extends OfflineDataProvider<StepBase> {

    public static final String TAG = "businesslayer."+OfflineStepProvider.class.getSimpleName();
    
    /**
     * Volatile so getInstance's double-checked locking publishes a fully built instance.
     */
    private static volatile OfflineStepProvider sInstance = null;

    public static OfflineStepProvider getInstance() {
        if (sInstance == null) {
            synchronized (OfflineStepProvider.class) {
                if (sInstance == null) {
                    sInstance = new OfflineStepProvider();
                }
            }
        }
        return sInstance;
    }

    public OfflineStepProvider() {
        super("step");

    }

    public ObjectList<StepFlat> getListForRecipe(long recipeId) {
        // Only the recipe id varies here; the other getLinked arguments are fixed.
        Cursor cursor = getLinked(getTableName(), 2, 1, recipeId, 1);
        return createObjectList(cursor, StepFlat.class);
    }

    public boolean insert(StepBase object) {
        return super.insert(getTableName(), object);
    }

    public int delete(StepBase object) {
        return delete(getTableName(), object);
    }

    public int delete(ObjectList<? extends StepBase> list) {
        return delete(getTableName(), list);
    }
}
