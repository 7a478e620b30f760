/*
 * Carries a progress message with a capacity and a current count for progress listeners. A
 * capacity of -1 marks indeterminate progress; otherwise getPercentage derives a share of the
 * capacity from the current count.
 */
package ru.bribelia.android.global.util.events;

import java.util.EventObject;

/**
 * Класс для работы с событием на прогресс загрузки
 */
public class ProgressEventObject extends EventObject {

    /**
     * Capacity value that isIndeterminate tests for; it is set by the message-only constructor.
     */
    private static final long INDETERMINATE_CAPACITY = -1;
    private static final long serialVersionUID = -3680954507921926651L;

    private String mMessage;
    private long mCapacity;
    private long mCurrentProgress;

    /**
     * @param source
     */
    public ProgressEventObject(Object source) {
        super(source);
    }

    public ProgressEventObject(Object source, String message, boolean infinite) {
        super(source);
        setMessage(message);
        setCapacity(INDETERMINATE_CAPACITY);
        setCurrentProgress((long) 0);
    }

    public ProgressEventObject(Object source, String message, long capacity,
                               long currentProgress) {
        super(source);
        setMessage(message);
        setCapacity(capacity);
        setCurrentProgress(currentProgress);
    }


    public String getMessage() {
        return mMessage;
    }


    public void setMessage(String message) {
        mMessage = message;
    }

    public long getCapacity() {
        return mCapacity;
    }

    public void setCapacity(long capacity) {
        mCapacity = capacity;
    }

    public long getCurrentProgress() {
        return mCurrentProgress;
    }

    /**
     * Takes a boxed Long, so passing null throws NullPointerException on unboxing.
     */
    public void setCurrentProgress(Long currentProgress) {
        mCurrentProgress = currentProgress;
    }

    /**
     * Computed in float, e.g. 250 of 1000 gives 25.0; a zero capacity yields infinity or NaN, and
     * -1 gives a negative value.
     */
    public float getPercentage() {
        return ((float) 100 * mCurrentProgress / mCapacity);
    }

    public boolean isIndeterminate() {
        return (getCapacity() == INDETERMINATE_CAPACITY);
    }

}
