/*
 * Reads and stores users in the "user" table through one shared instance. getBase runs a
 * parameterized select by id and maps the cursor with the base createObject. getFlat returns that
 * result cast to UserFlat. getAuthorForRecipe reads the user linked to a recipe through getLinked.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.businesslayer.objects.UserBase;
import ru.bribelia.eda.businesslayer.objects.UserFlat;

public class OfflineUserProvider extends OfflineDataProvider<UserBase> {

    public static final String TAG = "businesslayer."+OfflineUserProvider.class.getSimpleName();

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile OfflineUserProvider sInstance = null;

    private static final String SQL_PATTERN_GET_FLAT = "select * from user where id = ?";

    public OfflineUserProvider() {
        super("user");
    }

    public static OfflineUserProvider getInstance() {
        if (sInstance == null) {
            synchronized (OfflineUserProvider.class) {
                if (sInstance == null) {
                    sInstance = new OfflineUserProvider();
                }
            }
        }
        return sInstance;
    }

    public UserFlat getFlat(long authorId) {
        return (UserFlat) getBase(authorId);
    }

    public UserBase getBase(long id) {
        SQLiteDatabase db = getDatabase();
        // The id is bound as a query argument rather than formatted into the SQL text.
        Cursor c = db.rawQuery(SQL_PATTERN_GET_FLAT, new String[]{Long.toString(id)});
        return createObject(c, UserBase.class);
    }

    public UserFlat getAuthorForRecipe(long recipeId) {
        // The link type comes from CommonConstants.LinkType.COMMON; the other arguments are fixed.
        Cursor cursor = getLinked("user", -2, 1, recipeId, CommonConstants.LinkType.COMMON.getValue());
        return createObject(cursor, UserFlat.class);
    }

    public boolean insert(UserBase object) {
        return insert(getTableName(), object);
    }
}
