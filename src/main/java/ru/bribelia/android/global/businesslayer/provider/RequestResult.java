/*
 * Holds the outcome of one request: a value on success, or an exception whose type decides between
 * failed and canceled.
 */
package ru.bribelia.android.global.businesslayer.provider;

import ru.bribelia.android.global.exceptions.BribeliaCancelException;

public class RequestResult<T> {
	
	public static final int STATUS_FAIL = 0;
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_CANCELED = 2;

	private T mResult;
	private Exception mException;
	/**
	 * Starts at 0, which equals STATUS_FAIL, so a result that was never set reads as failed; the
	 * last setter called decides the status, and neither setter clears the other field.
	 */
	private int mStatus;
	
	/**
	 * Status follows the exception type: BribeliaCancelException marks the request canceled, any
	 * other exception marks it failed.
	 */
	public void setException(Exception ex) {
		if (ex instanceof BribeliaCancelException)
			setStatus(STATUS_CANCELED);
		else
			setStatus(STATUS_FAIL);
		mException = ex;
	}
	
	public void setResult(T result) {
		setStatus(STATUS_SUCCESS);
		mResult = result;
	}
	
	public Exception getException() {
		return mException;
	}
	
	public T getResult() {
		return mResult;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	private void setStatus(int status) {
		mStatus = status;
	}
}
