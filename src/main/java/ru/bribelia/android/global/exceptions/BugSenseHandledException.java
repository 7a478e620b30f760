/*
 * Marker exception for errors already handled elsewhere, so error-reporting code can tell them
 * apart; each constructor only passes its message and cause on to Exception.
 */
package ru.bribelia.android.global.exceptions;

/**
 * Класс-маркер для уже обработанных ошибок, которые не нужно слать в BugSense.
 */
public class BugSenseHandledException extends Exception {

    private static final long serialVersionUID = 8261841677832313918L;

    public BugSenseHandledException() {
    }

    public BugSenseHandledException(String detailMessage) {
        super(detailMessage);
    }

    public BugSenseHandledException(Throwable throwable) {
        super(throwable);
    }

    public BugSenseHandledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
