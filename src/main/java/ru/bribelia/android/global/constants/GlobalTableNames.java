package ru.bribelia.android.global.constants;

/**
 * Имена таблиц БД приложения, которые в ней хранятся
 * Устанавливается здесь, т.к. если в разных приложениях
 * разные имена, то и все работает по разному
 *
 */
public class GlobalTableNames {

	/**
	 * Таблица для хранения кэша ответов сервера
	 */
	public static final String QueryCache = "QueryCache";
	
	
	/**
	 * Table name for links between objects.
	 */
	public static final String ObjectLink = "ObjectLink";
	
}
