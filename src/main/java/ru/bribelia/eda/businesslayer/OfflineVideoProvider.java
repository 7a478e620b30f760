/*
 * Reads the videos linked to a recipe and inserts videos into the "video" table, through one
 * shared instance. getListForRecipes fills the recipe id into SQL_PATTERN_GET_LIST. Its inner
 * query picks the recipe's ObjectLink rows, and its join keeps only the videos those links name;
 * the rows are then mapped to VideoFlat.
 */
package ru.bribelia.eda.businesslayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.offline.OfflineDataProvider;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.businesslayer.objects.VideoBase;
import ru.bribelia.eda.businesslayer.objects.VideoFlat;

public class OfflineVideoProvider extends OfflineDataProvider<VideoBase>{

    public static final String TAG = "businesslayer." + OfflineVideoProvider.class.getSimpleName();
	
	private static volatile OfflineVideoProvider sInstance = null;
	
	/**
	 * %1$s takes the source id, and the link type is concatenated in from
	 * CommonConstants.LinkType.COMMON when the class loads. Recipe id 42 gives "SELECT * FROM
	 * ObjectLink WHERE id=42 AND linkClassId=13 ...".
	 */
	public static final String SQL_PATTERN_GET_OBJECT_LINKS = 
			"SELECT * FROM ObjectLink WHERE id=%1$s"
			+" AND linkClassId=13"
			+" AND classId=1"
			+" AND linkType="+CommonConstants.LinkType.COMMON.getValue();

    /**
     * An inner join, so a link whose linkId has no video row adds nothing to the result.
     */
    public static final String SQL_PATTERN_GET_LIST =
			"SELECT * FROM video as v"
			+" INNER JOIN ("+SQL_PATTERN_GET_OBJECT_LINKS+") as ol on v.id=ol.linkId";

    /**
     * Aimed at ObjectLink rows that name the given id on either side, as link source or as link
     * target.
     */
    public static final String SQL_PATTERN_REMOVE_MUTAL_LINKS =
            "DELETE FROM ObjectLink"
            + " WHERE (id=%1$s AND classId=13 AND linkClassId=1 AND linkType="+CommonConstants.LinkType.COMMON.getValue()+")"
            + " OR (linkId=%1$s AND linkClassId=13 AND classId=1 AND linkType="+CommonConstants.LinkType.COMMON.getValue()+") "
            + " AND linkType="+CommonConstants.LinkType.COMMON.getValue();
    
    public static OfflineVideoProvider getInstance() {
		if (null == sInstance) {
			synchronized (OfflineVideoProvider.class) {
				if (null == sInstance) {
					sInstance = new OfflineVideoProvider();
				}
			}
		}
		return sInstance;
	}
	
	private OfflineVideoProvider() {
		super("video");
	}
	
	public boolean insert(ObjectBase object) {
		return super.insert(getTableName(), object);
	}
	
	public ObjectList<VideoFlat> getListForRecipes(long recipeId) {
		SQLiteDatabase database = this.getDatabase();
		Cursor cursor = database.rawQuery(String.format(SQL_PATTERN_GET_LIST, recipeId), null);
		return this.createObjectList(cursor, VideoFlat.class);
	}

}
