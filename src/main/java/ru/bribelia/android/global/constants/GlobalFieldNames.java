/*
 * Holds the JSON key strings shared by the apps, and each constant's value is identical to its own
 * name, so a lookup with GlobalFieldNames.x reads key "x".
 */
package ru.bribelia.android.global.constants;

/**
 * Глобальные имена полей для всех приложений,
 * используется для разбора JSON
 */
public class GlobalFieldNames {
	
	public static final String url = "url";
	
	public static final String query = "query";
	
	public static final String id = "id";
	
	public static final String jsonObject = "jsonObject";
	
	public static final String hash = "hash";
	
	public static final String linkId = "linkId";
	
	public static final String linkType = "linkType";
	
	public static final String dateLastAccessed = "dateLastAccessed";
	
	public static final String dateExpires = "dateExpires";
	
	public static final String dateAdded = "dateAdded";
	
	public static final String hitCount = "hitCount";
	
	public static final String lng = "lng";
	
	public static final String lat = "lat";
	
	public static final String maxRadius = "maxRadius";
	
	public static final String minRadius = "minRadius";
	
	public static final String from = "from";

	public static final String name =  "name";
	
	public static final String oauthToken = "oauthToken";
	
	public static final String oauthTokenSecret = "oauthTokenSecret";
	
	/**
	 * ApiResult needs this key in the response, or its constructor throws
	 * IllegalArgumentException; the value read here is stored lower-cased.
	 */
	public static final String status = "status";

	public static final String message = "message";
	
	/**
	 * createList reads this key as a JSONArray and builds one object per element through
	 * createObject.
	 */
	public static final String objects = "objects";
	
	/**
	 * createList reads maxCount and start as ints and passes them to the ObjectList constructor in
	 * that order.
	 */
	public static final String maxCount = "maxCount";
	
	public static final String start = "start";
	
	public static final String success = "success";
	
	public static final String error = "error";
	
	public static final String userID = "userID";
	
	public static final String accessToken = "accessToken";
	
	public static final String count = "count";
	
	public static final String objectId = "objectId";
	
	public static final String linkClassId = "linkClassId";
	
	public static final String classId = "classId";
	
	/**
	 * ApiResult reads this key as a long into newId, together with status and message.
	 */
	public static final String newId = "newId";
	
	public static final String password = "password";
	
	public static final String email = "email";
	
	public static final String key = "key";
	
	public static final String appId = "appId";
	
	public static final String content = "content";
	
	public static final String scope = "scope";
	
}
