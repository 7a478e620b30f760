/*
 * Merges a cache source and an API source into one RxJava stream, chosen by a load-type constant.
 * buildObservable selects which sources take part, concatenates them with cache items first, and
 * composes the result with one shared transformer. That transformer subscribes on the worker
 * scheduler and delivers on the post-execution scheduler, both given to the constructor.
 */
package ru.bribelia.eda.businesslayer.interactor;

import rx.Observable;
import rx.Scheduler;

public class MainInteractor {

    public @interface LoadType{}

    /**
     * These three values select the branches in buildObservable; any other int falls to the
     * default branch.
     */
    public static final int TYPE_CACHE_ONLY = 0;
    public static final int TYPE_API_ONLY= 1;
    public static final int TYPE_CACHE_API = 2;

    public static final String UI_SCHEDULER = "UI";
    public static final String IO_SCHEDULER = "IO";

    private final Scheduler threadExecutor;
    private final Scheduler postExecutionThread;

    /**
     * Built once in the constructor and reused by every buildObservable call; it is raw-typed, so
     * callers get no generic checking from it.
     */
    private final Observable.Transformer schedulersTransformer;

    public MainInteractor (Scheduler threadExecutor, Scheduler postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
        schedulersTransformer = new Observable.Transformer() {
            @Override
            public Object call(Object observable) {
                return ((Observable) observable).subscribeOn(threadExecutor)
                        .observeOn(postExecutionThread);
            }
        };
    }

    /**
     * With TYPE_CACHE_API, a cache emitting A and an API emitting B yields A then B. An unknown
     * type yields a stream that completes at once with no items.
     */
    protected  <T> Observable<T> buildObservable(Observable<T> cacheObservable, Observable<T> apiObservable, @LoadType int requestType){
        Observable<T> cacheObservableResult;
        Observable<T> apiObservableResult;

        switch (requestType){
            case TYPE_CACHE_ONLY:
                cacheObservableResult = cacheObservable;
                apiObservableResult = Observable.empty();
                break;
            case TYPE_API_ONLY:
                cacheObservableResult = Observable.empty();
                apiObservableResult = apiObservable;
                break;
            case TYPE_CACHE_API:
                cacheObservableResult = cacheObservable;
                apiObservableResult = apiObservable;
                break;
            default:
                cacheObservableResult = Observable.empty();
                apiObservableResult = Observable.empty();
                break;
        }

        // concat subscribes to the API source only after the cache source completes, so a cache
        // that never completes keeps the API from running.
        Observable<T> resultObservable  = Observable.concat(cacheObservableResult, apiObservableResult);
        // Applies subscribeOn and observeOn, so the sources run on threadExecutor and subscribers
        // receive items on postExecutionThread.
        return resultObservable.compose(getSchedulersTransformer());
    }


    public Observable.Transformer getSchedulersTransformer() {
        return schedulersTransformer;
    }
}
