/*
 * Callbacks through which a loader reports the start, failure, cancellation and success of
 * loading.
 */
package ru.bribelia.android.auth.loaders;

import ru.bribelia.android.global.businesslayer.provider.RequestResult;

public interface ILoaderListener
{
    void loadingStart();
    void loadingFail(RequestResult<?> result);
    void loadingCancel();
    void loadingSuccess();

}
