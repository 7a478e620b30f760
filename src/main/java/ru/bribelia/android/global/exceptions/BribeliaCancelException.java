/*
 * Exception reporting that an operation stopped, recording separately whether the running thread
 * was interrupted and whether a cancel flag was set.
 */
package ru.bribelia.android.global.exceptions;

/**
 * Проверка отмены операции.
 */
public class BribeliaCancelException extends Exception {
    private static final long serialVersionUID = 6687404579239275997L;
    
    protected static final String PATTERN_MESSAGE = "";

    private final boolean isThreadInterrupted;
    private final boolean isCanceled;
    
    public BribeliaCancelException(boolean isCanceled, boolean isThreadInterrupted) {
        // The message pattern receives the interrupted flag first and the canceled flag second,
        // the reverse of the constructor's parameter order.
        super(String.format(PATTERN_MESSAGE, isThreadInterrupted, isCanceled));
        this.isThreadInterrupted = isThreadInterrupted;
        this.isCanceled = isCanceled;
    }

    /**
     * Проверка на отмену Потока.
     */
    public boolean isThreadInterrupted() {
        return isThreadInterrupted;
    }

    /**
     * Проверка на отмену флагом.
     */
    public boolean isCanceled() {
        return isCanceled;
    }
}
