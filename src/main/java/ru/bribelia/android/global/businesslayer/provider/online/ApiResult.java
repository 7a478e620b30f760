package ru.bribelia.android.global.businesslayer.provider.online;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.constants.GlobalFieldNames;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

/**
 * Результат выполнения запроса в API для JSONObject (в отличие от объекта, которые параметризуются)
 */
@SuppressWarnings("unused")
public class ApiResult {
	
	/**
	 * Успешное выполнение запроса
	 */
	public static final String RESULT_OK = "ok";
	
	/**
	 * Ошибка выполнения запроса 
	 */
	public static final String RESULT_ERROR = "error";
	
	/**
	 * Статус выполнения запроса в нижнем регистре
	 */
	public String status;
	
	/**
	 * Сообщение о выполнении запроса
	 */
	public String message;
    
    /**
     * Id созданного объекта
     */
    public long newId;

	
	/**
	 * Заполнить поля объекта из JSON
	 * @param json JSON, откуда читаем значения
	 * @throws JSONException Ошибка при чтении из JSON
	 */
	public ApiResult(JSONObject json) throws JSONException{
		// Only the presence of "status" is checked; message and newId are read through
		// JsonHandler, so their handling when absent depends on that helper.
		if (json.has(GlobalFieldNames.status)){
			// Status is lowercased so comparisons against RESULT_OK and RESULT_ERROR are
			// case-insensitive toward the server.
			status = JsonHandler.getStringField(json, GlobalFieldNames.status).toLowerCase(); 
			message = JsonHandler.getStringField(json, GlobalFieldNames.message);
            newId = JsonHandler.getLongField(json, GlobalFieldNames.newId);
		}else{
			// A JSON without "status" is not an API result; failing here keeps callers from
			// getting an object with null status.
			throw new IllegalArgumentException("Can't parse API result from this: " + json);
		}
	}
	
	
	/**
	 * Отобразить все поля данного объекта в строку
	 * Полезно в основном для дебага
	 */
	@Override
	public String toString() {
		@SuppressWarnings("unchecked")
		Class<? extends ApiResult> tcls = (Class<? extends ApiResult>) getClass(); 
		// getFields returns public fields only, including those of subclasses, since the runtime
		// class is used.
		Field [] fields = tcls.getFields();
		String str = tcls.getSimpleName() + "@" + hashCode() + "[";
		try{
			for (Field f: fields){
				str +=  f.getName() + "=";
				// String values are quoted so an empty string and a null read differently in the
				// output.
				if (f.getType().getSimpleName().contentEquals("String")){
					str += "'" + (String)f.get(this) + "',";
				}else {
					str += f.get(this) + ",";
				}
			}			
		}catch (Exception e) {
		}			
		// Any reflection failure is swallowed, so the string may be cut short but toString never
		// throws.
		return str + "]";
	}
}
