/*
 * Synchronizes local offline data with a server. It sends the offline action log as a JSON entity
 * to the "synchronize" API call, parses the reply into per-action maps of objects, links and
 * ingredient-in-recipe rows, and writes them to the local SQLite database in one transaction.
 * synchronize is the blocking path, and synchronizeAsync runs it through OnlineQueryExecutor. The
 * registry's last sync date moves forward only when the database commit succeeds. A single shared
 * instance is created lazily by getInstance.
 */
package ru.bribelia.eda.businesslayer;

import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.online.OnlineQueryExecutor;
import ru.bribelia.android.global.datalayer.ApiQuery;
import ru.bribelia.android.global.datalayer.IQueryCallback;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;
import ru.bribelia.android.global.exceptions.BribeliaApiException;
import ru.bribelia.android.global.exceptions.BribeliaCancelException;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.CommonConstants.ActionType;
import ru.bribelia.eda.CommonConstants.LinkType;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.businesslayer.objects.IngredientInRecipe;
import ru.bribelia.eda.businesslayer.objects.MenuFull;
import ru.bribelia.eda.businesslayer.objects.RecipeFull;

public class SynchronizeProvider {

	public static final String TAG = "businesslayer.SynchronizeProvider";

	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * reference to a partly constructed instance.
	 */
	private static volatile SynchronizeProvider sInstance = null;

	/**
	 * One local object change: its identity, the action taken, when it happened, and a JSON
	 * snapshot of the object.
	 */
	public static class SynchronizeObject{
		public long id;
		public int classId;
		public ActionType action;
		public Date date;
		public JSONObject object;
		/**
		 * The snapshot comes from toJSONObject(false), so a serialization failure surfaces here as
		 * JSONException.
		 */
		public SynchronizeObject(ActionType action, Date date, ObjectBase object) throws JSONException{
			this.id = object.id;
			this.classId = object.classId;
			this.action = action;
			this.date = date;
			this.object = object.toJSONObject(false);
		}
	}
	/**
	 * One link change between two objects, parsed from a server reply entry.
	 */
	public static class SynchronizeLink{
		public long id, linkId;
		public int classId, linkClassId;
		public LinkType linkType;
		public ActionType action;
		public Date date;
		public SynchronizeLink(JSONObject json) throws JSONException{
			id = JsonHandler.getLongField(json, "id");
			classId = JsonHandler.getIntField(json, "classId");
			linkId = JsonHandler.getLongField(json, "linkId");
			linkClassId = JsonHandler.getIntField(json, "linkClassId");
			date = JsonHandler.getDateField(json, "date");
			
			// A missing class id on either side refers to the current user
			if(classId == 0){
				classId = -2;
				if(id == 0){
					id = EdaApplication.getRegistry().getCurrentUserId();
				}
			} else if(linkClassId == 0){
				linkClassId = -2;
				if(linkId == 0){
					linkId = EdaApplication.getRegistry().getCurrentUserId();
				}
			}
			// The link type and action arrive as integer codes and are mapped to enums through
			// valueOf.
			int linkTypeValue = JsonHandler.getIntField(json, "linkType");
			linkType = LinkType.valueOf(linkTypeValue);
			int actionTypeValue = JsonHandler.getIntField(json, "action");
			action = ActionType.valueOf(actionTypeValue);
		}
	}
	/**
	 * Holder for a client-side sync request; the constructor stores the given lists by reference.
	 */
	public static class SynchronizeClientMetadata{
		public Date lastSyncDate;
		public ArrayList<SynchronizeObject> objects;
		public ArrayList<SynchronizeLink> objectLinks;
		public SynchronizeClientMetadata(Date lastSyncDate, ArrayList<SynchronizeObject> objects, ArrayList<SynchronizeLink> objectLinks){
			this.lastSyncDate = lastSyncDate;
			this.objects = objects;
			this.objectLinks = objectLinks;
		}
	}
	/**
	 * Parsed server reply. A section missing from the JSON leaves an empty map, never null. A map
	 * holds an entry only for actions whose array is non-empty.
	 */
	public static class SynchronizeServerMetadata{
		public Date syncDate;
		public Map<ActionType, ObjectList<ObjectBase>> objects;
		public Map<ActionType, ArrayList<SynchronizeLink>> objectLinks;
		public Map<ActionType, ObjectList<IngredientInRecipe>> ingredientsInRecipe;
		public SynchronizeServerMetadata(JSONObject json) throws JSONException{
			String syncDateStr = JsonHandler.getStringField(json, "syncDate");
			// The sync date is read as an ISO string; it is later stored as the last sync date.
			syncDate = StringHelper.isoStringToDate(syncDateStr);
			
			// Objects
			objects = new HashMap<ActionType, ObjectList<ObjectBase>>();
			if(json.has("objects")){
				JSONObject objectsJson = json.getJSONObject("objects");
				// Keys are looked up by each ActionType's name, so JSON keys matching no action
				// name are ignored.
				for(ActionType action : ActionType.values()){
					if(!objectsJson.has(action.name)){
						continue;
					}
					JSONArray classJsonArray = objectsJson.getJSONArray(action.name);
					// An empty array adds no map entry, and commitDataFromServer's null checks
					// then skip that action.
					if(classJsonArray.length() > 0){
						ObjectList<ObjectBase> objectList = new ObjectList<ObjectBase>();
						// Deleted entries are built from the classId the JSON carries; an entry
						// without one falls to createObject's default case and yields a plain
						// ObjectBase.
						if(action == ActionType.DELETED){
							for(int i = 0; i < classJsonArray.length(); i++){
								JSONObject objectJson = classJsonArray.getJSONObject(i);
								objectList.add(createObject(objectJson.optInt("classId", 0), objectJson));								
							}
						} else {
							for(int i = 0; i < classJsonArray.length(); i++){
								JSONObject objectJson = classJsonArray.getJSONObject(i);
								// Non-deleted entries must carry classId. getInt throws when it is
								// missing, which aborts the whole parse before anything is written
								// to the database.
								int classId = objectJson.getInt("classId");
								objectList.add(createObject(classId, objectJson));
							}	
						}
						objects.put(action, objectList);
					}
				}
			}
			
			// Object links
			objectLinks = new HashMap<ActionType, ArrayList<SynchronizeLink>>();
			if(json.has("objectLinks")){
				JSONObject objectLinksJson = json.getJSONObject("objectLinks");
				for(ActionType action : ActionType.values()){
					if(!objectLinksJson.has(action.name)){
						continue;
					}
					JSONArray linkJsonArray = objectLinksJson.getJSONArray(action.name);
					if(linkJsonArray.length() > 0){
						ArrayList<SynchronizeLink> linkList = new ArrayList<SynchronizeLink>();
						for(int i = 0; i < linkJsonArray.length(); i++){
							JSONObject linkJson = linkJsonArray.getJSONObject(i);
							// The SynchronizeLink constructor may replace a zero side with the
							// current user.
							linkList.add(new SynchronizeLink(linkJson));
						}
						objectLinks.put(action, linkList);
					}
				}
			}	
			
			// Ingredients in recipe
			ingredientsInRecipe = new HashMap<ActionType, ObjectList<IngredientInRecipe>>();
			if(json.has("ingredientsInRecipe")){
				JSONObject ingredientsInRecipeJson = json.getJSONObject("ingredientsInRecipe");
				for(ActionType action : ActionType.values()){
					if(!ingredientsInRecipeJson.has(action.name)){
						continue;
					}
					JSONArray classJsonArray = ingredientsInRecipeJson.getJSONArray(action.name);
					if(classJsonArray.length() > 0){
						ObjectList<IngredientInRecipe> ingredientsList = new ObjectList<IngredientInRecipe>();
						for(int i = 0; i < classJsonArray.length(); i++){
							JSONObject ingredientInRecipJson = classJsonArray.getJSONObject(i);
							// Ingredient entries are built directly as IngredientInRecipe, without
							// classId dispatch.
							ingredientsList.add(new IngredientInRecipe(ingredientInRecipJson));								
						}
						ingredientsInRecipe.put(action, ingredientsList);
					}
				}
			}						
		}

		/**
		 * Class id 1 yields RecipeFull, 14 yields MenuFull, and anything else yields a plain
		 * ObjectBase. Of the objects built here, insertObject and deleteObject write only
		 * RecipeFull, so the other classes add zero rows.
		 */
		public ObjectBase createObject(int classId, JSONObject objectJson) throws JSONException {
        	ObjectBase object;
        	switch(classId){
        	case 1:
        		object = new RecipeFull(objectJson);
        		break;
        	case 14:
        		object = new MenuFull(objectJson);
        		break;
        	default:
        		object = new ObjectBase(objectJson);
        		break;
        	}
			
			return object;
			
		}
	}	
	
	public static SynchronizeProvider getInstance(){
		// Copying the field into a local means the common already-created path reads the volatile
		// field only once.
		SynchronizeProvider sInstance = SynchronizeProvider.sInstance;
		if(sInstance == null){
			synchronized(SynchronizeProvider.class){
				sInstance = SynchronizeProvider.sInstance;
				if(sInstance == null){
					sInstance = new SynchronizeProvider();
					SynchronizeProvider.sInstance = sInstance;
				}				
			}
		}
		return sInstance;
	}
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private SynchronizeProvider(){
		
	}
	
	/**
	 * Always returns null; the Void return type lets synchronizeAsync wrap it as a QueryRunnable.
	 * Without a current user it returns before any network call. JSON parse errors in the reply
	 * propagate to the caller before any database write.
	 */
	public Void synchronize() throws BribeliaCancelException, BribeliaApiException, JSONException{
		EdaRegistry registry = (EdaRegistry) EdaApplication.getRegistry();
		if(registry.getCurrentUser() == null){
			return null;
		}
		OfflineActionLogProvider actionLogProvider = OfflineActionLogProvider.getInstance();
		String actionLogJsonString = actionLogProvider.getSynchronizationJson();
		ALog.d(TAG, "Action log: "+actionLogJsonString);
		
		ApiQuery query;
		try{
			query = new ApiQuery("synchronize", null)
				.setHttpMethod(3)
				.setEntity(actionLogJsonString, "text/json")
				.setUseLongTimeout(true);
		} catch (UnsupportedEncodingException e){
			// Wrapping the encoding failure lets callers handle a single API exception type.
			throw new BribeliaApiException(e);
		}
		
		String jsonString = EdaApplication.getOnlineDataAccessor().getJsonData(query);
		JSONObject json = new JSONObject(jsonString);
		SynchronizeServerMetadata meta = new SynchronizeServerMetadata(json);
		// On a failed commit the transaction is rolled back and the registry keeps its previous
		// last sync date.
		if(commitDataFromServer(meta)){
			registry.setLastSyncDate(meta.syncDate);
		}
		
		return null;
	}
	
	/**
	 * The callback is handed to QueryRunnable, and the runnable goes through executeQuery rather
	 * than the queued variant; the returned Future is the executor's.
	 */
	public Future<?> synchronizeAsync(IQueryCallback callback){
		final OnlineQueryExecutor.QueryRunnable<Void> runnable = new OnlineQueryExecutor.QueryRunnable<Void>(callback){
			@Override
			protected Void execute() throws Exception {
				return synchronize();
			}
		};
		return executeQuery(runnable);
	}
	
	/**
	 * Applies the reply in one non-exclusive transaction. Objects are deleted before modified and
	 * added ones are inserted, and links are deleted before added ones are set. Only ADDED
	 * ingredients are applied. Any exception is caught and logged, and the transaction ends
	 * without being marked successful, so the writes are rolled back and the method returns false.
	 * For example, one added RecipeFull whose insertFull returns 4 plus two added links logs 6
	 * items written.
	 */
	protected boolean commitDataFromServer(SynchronizeServerMetadata meta){
		SQLiteDatabase db = GlobalApplication.getOfflineDataAccessor().getDatabase();
		db.beginTransactionNonExclusive();
		int affectedRows = 0;
		try{
			if(meta.objects != null){
				if(meta.objects.get(ActionType.DELETED) != null){
					for(ObjectBase object : meta.objects.get(ActionType.DELETED)){
						affectedRows += deleteObject(object);
					}		
				}	
				if(meta.objects.get(ActionType.MODIFIED) != null){
					// Modified objects take the same insertObject path as added ones.
					for(ObjectBase object : meta.objects.get(ActionType.MODIFIED)){
						affectedRows += insertObject(object);
					}		
				}	
				if(meta.objects.get(ActionType.ADDED) != null){
					for(ObjectBase object : meta.objects.get(ActionType.ADDED)){
						affectedRows += insertObject(object);
					}						
				}			
			}
			if(meta.objectLinks != null){
				if(meta.objectLinks.get(ActionType.DELETED) != null){
					for(SynchronizeLink link : meta.objectLinks.get(ActionType.DELETED)){
						affectedRows += deleteLink(link);
					}					
				}
				if(meta.objectLinks.get(ActionType.ADDED) != null){
					for(SynchronizeLink link : meta.objectLinks.get(ActionType.ADDED)){
						affectedRows += insertLink(link);
					}					
				}				
			}
			if((meta.ingredientsInRecipe != null)&&(meta.ingredientsInRecipe.get(ActionType.ADDED) != null)){
				for(IngredientInRecipe ingredientInRecipe : meta.ingredientsInRecipe.get(ActionType.ADDED)){
					affectedRows += insertObject(ingredientInRecipe);
				}
			}
			OfflineActionLogProvider actionLogProvider = OfflineActionLogProvider.getInstance();
			// The action log is marked synchronized before the transaction is marked successful,
			// so this step is skipped if any earlier write throws.
			actionLogProvider.setSynchronized(new Date());
			
			db.setTransactionSuccessful();
			ALog.i(TAG, "Synchronization data commited successfully. " + affectedRows + " items written.");
			return true;
		} catch (Exception ex){
			ex.printStackTrace();
			ALog.e(TAG, "Synchronization data not commited!");
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
	protected Future<?> executeQuery(Runnable runnable){
		// Delegates to the shared OnlineQueryExecutor singleton; subclasses can override how the
		// runnable is scheduled.
		return OnlineQueryExecutor.getInstance().executeQuery(runnable);
	}
	
	protected Future<?> executeQueryInQueue(Runnable runnable){
		// Same delegation, but through the executor's queued entry point.
		return OnlineQueryExecutor.getInstance().executeQueryInQueue(runnable);
	}

	/**
	 * Only RecipeFull objects are deleted; any other type returns 0 and leaves the database
	 * untouched.
	 */
	private int deleteObject(ObjectBase object) {
		int affectedRows = 0;
		if(object instanceof RecipeFull){
			OfflineRecipeProvider recipeProvider = OfflineRecipeProvider.getInstance();
			affectedRows += recipeProvider.deleteFull((RecipeFull)object);
		}
		return affectedRows;
	}
		
	/**
	 * A RecipeFull counts the rows reported by insertFull. An IngredientInRecipe always counts as
	 * 1 because insert reports nothing, and other types count 0.
	 */
	private int insertObject(ObjectBase object) {
		int affectedRows = 0;
		if(object instanceof RecipeFull){
			OfflineRecipeProvider recipeProvider = OfflineRecipeProvider.getInstance();
			affectedRows += recipeProvider.insertFull((RecipeFull)object);
		} else if(object instanceof IngredientInRecipe){
			OfflineIngredientInRecipeProvider ingredientInRecipeProvider = OfflineIngredientInRecipeProvider.getInstance();
			ingredientInRecipeProvider.insert((IngredientInRecipe)object);
			affectedRows++;
		}
		return affectedRows;
	}	
	
	private int deleteLink(SynchronizeLink link) {
		OfflineRecipeProvider recipeProvider = OfflineRecipeProvider.getInstance();
		// Both endpoints and the link type's integer value are passed; the change always counts as
		// one row, whatever the provider actually removed.
		recipeProvider.removeMutualLink(link.id, link.classId, link.linkId, link.linkClassId, link.linkType.value);
		return 1;
	}
	
	private int insertLink(SynchronizeLink link) {
		OfflineRecipeProvider recipeProvider = OfflineRecipeProvider.getInstance();
		// Mirrors deleteLink with setMutualLink and likewise always counts one row.
		recipeProvider.setMutualLink(link.id, link.classId, link.linkId, link.linkClassId, link.linkType.value);
		return 1;
	}		

}
