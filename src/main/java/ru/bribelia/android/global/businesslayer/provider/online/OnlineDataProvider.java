package ru.bribelia.android.global.businesslayer.provider.online;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.businesslayer.provider.DataProvider;
import ru.bribelia.android.global.constants.GlobalFieldNames;
import ru.bribelia.android.global.datalayer.BribeliaApiAccessor;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

/**
 * Этот Data Provider позволяет получать данные "по сети"
 * и упаковывать их в нужные объекты
 */
public abstract class OnlineDataProvider<T extends ObjectBase> extends DataProvider {
	
	
	/**
	 * Экземпляр объекта, необходимого для получения сырых данных из Афиши
	 */
	private BribeliaApiAccessor mApiAccessor = GlobalApplication.getOnlineDataAccessor();
	
	
	/**
	 * Получить экземпляр BribeliaApiAccessor, нужно для реализации всех методов запроса из дочерних классов
	 * @return экземпляр BribeliaApiAccessor
	 */
	protected BribeliaApiAccessor getAccessor(){
		return mApiAccessor;
	}
	
	
	@Override
	protected Future<?> executeQuery(Runnable r) {
		// Plain queries go to the shared executor and may run concurrently with others.
		return OnlineQueryExecutor.getInstance().executeQuery(r);
	}
	
	@Override
	protected Future<?> executeQueryInQueue(Runnable r) {
		// Queue variant is for requests that must run one after another.
		return OnlineQueryExecutor.getInstance().executeQueryInQueue(r);
	}

	
	/**
	 * Преобразовать JSON в список объектов типа T
	 * @param json готовый JSONObject, лежит в результате запроса
	 * @param cls Класс элементов, которые нужно создать из JSONObject
	 * @return Список объектов, созданных из JSON
	 * @throws JSONException 
	 */
	protected ObjectList<T> createList(JSONObject json, Class<? extends T> cls) throws JSONException{
		// maxCount and start describe paging of the whole result; the list itself holds only the
		// objects of this page.
		ObjectList<T> result = new ObjectList<T>(JsonHandler.getIntField(json, GlobalFieldNames.maxCount),
												JsonHandler.getIntField(json, GlobalFieldNames.start));
		JSONArray objs = json.getJSONArray(GlobalFieldNames.objects);
		for(int i=0; i < objs.length(); i++){
			JSONObject obj = objs.getJSONObject(i);
			// createObject returns null when a class cannot be built, so the list may contain null
			// entries.
			result.add(createObject(obj, cls));
		}
		return result;
	}
	
	/**
	 * Преобразовать JSON в объект типа T
	 * @param json готовый JSONObject, лежит в результате запроса
	 * @param cls Класс, который нужно создать из JSONObject
	 * @return результат
	 * @throws JSONException 
	 */
	@SuppressWarnings("unchecked")
	protected <C extends T> C createObject(JSONObject json, Class<C> cls) throws JSONException{
		C result = null;
		try {
			// Every element class must expose a public constructor taking a single JSONObject;
			// otherwise the result is null.
			Constructor<?> tConst = cls.getConstructor(JSONObject.class);
			
			result =    (C) tConst.newInstance(json);
		} catch (Exception e) {
			// JSON errors are rethrown so a malformed response fails the whole parse instead of
			// yielding a null item.
			if (e instanceof InvocationTargetException && e.getCause() instanceof JSONException)
				throw (JSONException) e.getCause();
			if (e instanceof JSONException)
				throw (JSONException) e;
			else{
				e.printStackTrace();
                // Reflection failures other than JSON errors are logged and turn into null, not an
                // exception.
                result = null;
			}
		}
		return result;
	}

}
