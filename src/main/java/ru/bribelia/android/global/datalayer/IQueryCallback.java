/*
 * Receives the outcome of a query, which is success with a result, cancellation, failure with an
 * exception, or an unhandled status code, and supplies a Looper.
 */
package ru.bribelia.android.global.datalayer;

import android.os.Looper;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;

public interface IQueryCallback {

    Looper getLooper();

    void onSuccess(RequestResult<?> pTag, Object pResult);

    void onCancel();

    void onFail(RequestResult<?> pTag, Exception pException);

    void unhandleStatus(RequestResult<?> pReason, int pStatusCode);

}
