/*
 * Gives offline access to the instrument table, mainly to list the instruments linked to a recipe.
 * Each instrument comes with a photo URL and is read as an InstrumentFlat object. getInstance
 * lazily creates one shared instance with double-checked locking.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.eda.businesslayer.objects.InstrumentBase;
import ru.bribelia.eda.businesslayer.objects.InstrumentFlat;

public class OfflineInstrumentProvider extends OfflineDataProvider<InstrumentBase> {

    public static final String TAG = "businesslayer.OfflineInstrumentProvider";

    private static volatile OfflineInstrumentProvider sInstance = null;

    public static OfflineInstrumentProvider getInstance() {
        OfflineInstrumentProvider localInstance = sInstance;
        if (localInstance == null) {
            synchronized (OfflineInstrumentProvider.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    sInstance = localInstance = new OfflineInstrumentProvider();
                }
            }
        }
        return localInstance;
    }

    public OfflineInstrumentProvider() {
        super("instrument");
    }

    public ObjectList<InstrumentFlat> getListForRecipe(long recipeId) {

        SQLiteDatabase database = getDatabase();
        // The recipe id is written into the pattern's %s by String.format.
        Cursor cursor = database.rawQuery(
            String.format(SQL_PATTERN_GET_FLAT_INSTRUMENT_LIST_FOR_RECIPE, recipeId),
            null);

        return createObjectList(cursor, InstrumentFlat.class);
    }

    /**
     * The first ObjectLink join finds the instruments linked to the recipe. A second ObjectLink
     * lookup joins each instrument to its photo link and then to the photo table. Because both are
     * left joins, an instrument without a photo comes back with photoUrl null. An instrument with
     * several photo links appears once per link.
     */
    public static final String SQL_PATTERN_GET_FLAT_INSTRUMENT_LIST_FOR_RECIPE = "select " +
        "i.*, " +
        "p.url as photoUrl " +
        "from ObjectLink as o " +
        "left join instrument as i on o.linkId = i.id " +
        "left join ObjectLink as o2 on o2.id = i.id and o2.classId = 10 and o2.linkClassId = 5 and o2.linkType = 1 " +
        "left join photo as p on p.id = o2.linkId " +
        "where o.classId = 1 and o.id = %s and o.linkClassId = 10 and o.linkType = 1";
}
