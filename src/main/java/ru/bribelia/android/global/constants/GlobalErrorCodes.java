package ru.bribelia.android.global.constants;

/**
 * Коды ошибок, которые Глобал может передавать в ответ на запросы и операции из провайдеров
 */
public class GlobalErrorCodes {
	
	/**
	 * Отсутствие ошибки
	 */
	public static final int NO_ERROR = 0;
	
	/**
	 * Error codes are negative; zero means success.
	 */
	public static final int UNHADLED_ERROR = -1;
	
	public static final int CONNECTION_ERROR = -2;

	/**
	 * Values are not in declaration order; -6 was taken after -5, so pick new codes below -6.
	 */
	public static final int FILE_NOT_FOUND = -6;

	public static final int CLASS_CAST_ERROR = -3;
	
	public static final int JSON_PARSE_ERROR = -4;
	
	public static final int SSL_PEER_UNVERIFIED = -5;

}
