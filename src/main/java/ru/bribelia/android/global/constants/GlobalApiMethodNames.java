package ru.bribelia.android.global.constants;

/**
 * Константы с именами для доступа к методам API в Глобале
 * 
 */
public class GlobalApiMethodNames {
	
	public static final String getSession = "getSession";
	
	public static final String get = "get";
	
	public static final String getList = "getList";

}
