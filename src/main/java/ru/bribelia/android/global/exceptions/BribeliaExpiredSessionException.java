package ru.bribelia.android.global.exceptions;

/**
 * Исключение, выделенное для информарования пользователя о просроченной сессии.
 */
public class BribeliaExpiredSessionException extends Exception {

    private static final long serialVersionUID = -5251044336165945140L;

}
