package com.yandex.mobile.ads.c.a;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Helper that handles loading and caching images from remote URLs.
 */
public class k {

    /**
     * The handler on which all responses will be delivered.
     */
    private final Handler f = new Handler(Looper.getMainLooper());

    /**
     * The runnable that is used to batch responses.
     */
    private Runnable g;

    /**
     * The queue that image requests are added to.
     */
    private final r a_3;

    /**
     * The delay in milliseconds allotted for batching responses.
     */
    private int b = 100;

    /**
     * The cache that is consulted before a request is issued.
     */
    private final b c_4;

    /**
     * Requests in flight by cache key, so that several requests for the same key
     * share a single network request.
     */
    private final HashMap<String, a> d = new HashMap<String, a>();

    /**
     * Responses waiting to be delivered.
     */
    private final HashMap<String, a> e = new HashMap<String, a>();

    public k(final r requestQueue, final b imageCache) {
        a_3 = requestQueue;
        c_4 = imageCache;
    }

    /**
     * Listener for image requests; also receives the errors of the request.
     */
    public interface d extends s.a {
        /**
         * Called with the container, first while the image is pending and again once it is loaded.
         */
        public void a(c container);
    }

    /**
     * Cache of bitmaps by cache key.
     */
    public interface b {
        /**
         * A null return counts as a cache miss.
         */
        public Bitmap a(String cacheKey);

        public void a(String cacheKey, Bitmap bitmap);
    }

    /**
     * Both size limits are 0, so the key reads "#W0#H0".
     */
    public c a(String requestUrl, d imageListener) {
        return a(requestUrl, imageListener, 0, 0);
    }

    public c a(String requestUrl, d imageListener, int maxWidth, int maxHeight) {
        // CENTER_INSIDE is the default scale type and goes into the key.
        return a(requestUrl, imageListener, maxWidth, maxHeight, ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Returns a container for the image, issuing a request if it is not in the cache.
     */
    public c a(String requestUrl, d imageListener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // only fulfill requests that were initiated from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The maps d and e and the field g have no locking; staying on the main thread keeps
            // them consistent with the runnable posted on f.
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }

        // The cache key combines the requested size, the scale type and the URL.
        final String cacheKey = new StringBuilder(requestUrl.length() + 12).append("#W").append(maxWidth).append("#H").append(maxHeight).append("#S").append(scaleType.ordinal()).append(requestUrl).toString();
        // Try to look up the request in the cache of remote images.
        Bitmap cachedBitmap = c_4.a(cacheKey);
        // A cache hit calls the listener synchronously. Its container has no listener, so batched
        // delivery never touches it.
        if (cachedBitmap != null) {
            // Return the cached bitmap.
            c container = new c(cachedBitmap, null);
            imageListener.a(container);
            return container;
        } else {
            // The bitmap did not exist in the cache, fetch it!
            c imageContainer = new c(null, imageListener);
            // The listener first gets an empty container, so a placeholder can be shown before any
            // network result.
            imageListener.a(imageContainer);

            // Check to see if a request is already in-flight.
            a request = d.get(cacheKey);
            // A duplicate key joins the pending request instead of issuing a second one.
            if (request != null) {
                // If it is, add this request to the list of listeners.
                request.a(imageContainer);
                return imageContainer;
            }

            // The request is not already in flight. Send the new request and track it.
            q<Bitmap> newRequest = a(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
            a_3.a(newRequest);
            d.put(cacheKey, new a(imageContainer));
            return imageContainer;
        }
    }

    /**
     * Creates the request that fetches the image over the network.
     */
    protected q<Bitmap> a(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // RGB_565 is the decode config. Both callbacks report by cacheKey, so the result reaches
        // the entry for this exact size and scale.
        return new l(requestUrl, new s.b<Bitmap>() {
            @Override public void a(Bitmap response) {
                k.this.a(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new s.a() {
            @Override public void a(com.yandex.mobile.ads.c.a.a.h error) {
                k.this.a(cacheKey, error);
            }
        });
    }

    /**
     * Handler for when an image was successfully loaded.
     */
    protected void a(String cacheKey, Bitmap response) {
        // Update the cache.
        c_4.a(cacheKey, response);

        // Remove the pending request.
        a pendingRequest = d.remove(cacheKey);
        // Null when this key was already completed and removed.
        if (pendingRequest != null) {
            // Update the response bitmap.
            pendingRequest.a = response;

            // Send the batched response
            a(cacheKey, pendingRequest);
        }
    }

    /**
     * Handler for when an image failed to load.
     */
    protected void a(String cacheKey, com.yandex.mobile.ads.c.a.a.h error) {
        // Remove this request from the list of in-flight requests.
        a pendingImage = d.remove(cacheKey);

        if (pendingImage != null) {
            // Set the error for this request
            pendingImage.a(error);

            // Send the batched response
            a(cacheKey, pendingImage);
        }
    }

    /**
     * Container object for the bitmap of an image request and its listener.
     */
    public class c {
        /**
         * Null while the request is pending; set on batched delivery.
         */
        private Bitmap a;

        private final d b;

        public c(Bitmap bitmap, d listener) {
            a = bitmap;
            b = listener;
        }

        /**
         * Returns the bitmap associated with the request, or null if the request is pending.
         */
        public Bitmap a() {
            return a;
        }
    }

    /**
     * A pending request together with the containers that are interested in its result.
     */
    private class a {
        /**
         * Stays null when the request fails.
         */
        private Bitmap a;

        private com.yandex.mobile.ads.c.a.a.h b;

        /**
         * Every container that asked for this key while the request was in flight.
         */
        private final LinkedList<c> c = new LinkedList<c>();

        public a(c container) {
            c.add(container);
        }

        public void a(com.yandex.mobile.ads.c.a.a.h error) {
            b = error;
        }

        public com.yandex.mobile.ads.c.a.a.h a() {
            return b;
        }

        public void a(c container) {
            c.add(container);
        }
    }

    /**
     * Queues the response for delivery and starts the batching runnable if it is not already started.
     */
    private void a(String cacheKey, a request) {
        // Add the request to the list of batched responses.
        e.put(cacheKey, request);

        // Start the runnable.
        if (g == null) {
            g = new Runnable() {
                @Override public void run() {
                    // Go through and deliver all of the responses.
                    for (a pending : k.this.e.values()) {
                        for (c container : pending.c) {

                            // Skip containers without a listener.
                            if (container.b == null) {
                                // Containers from cache hits have no listener.
                                continue;
                            }
                            // Check if the request failed.
                            if (pending.a() == null) {
                                // Update the container with the image.
                                container.a = pending.a;
                                container.b.a(container);
                            } else {
                                // The error goes to the s.a callback that d extends.
                                container.b.a(pending.a());
                            }
                        }
                    }

                    // Reset the list of pending responses.
                    k.this.e.clear();
                    // Clearing g lets the next response post a fresh run.
                    k.this.g = null;
                }
            };
            // Post the runnable.
            f.postDelayed(g, b);
        }
    }
}
