/*
 * Drives one load of the other-apps list and its icons, and opens the target of a tapped item.
 * createLoadTask supplies a LoadTask whose completion either reports NoData or queues the items'
 * image URIs and calls loadImage. createImageLoaderTask then fetches each icon onto its ItemData
 * and reports Loaded. Both completion handlers hold this object's lock while calling
 * onDataCallback.
 */
package ru.rambler.common.ad.otherapps;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.ImageLoaderTask;
import ru.rambler.common.ad.adfox.AdFoxDataLoader;

public class OtherAppsAdHandler extends AdHandler {

    private static final String TAG = "ru.rambler.common.ad.otherapps.OtherAppsAdHandler";

    public static final String DEFAULT_URL = "https://ads.adfox.ru/226684/getCode?p1=bobmn&p2=eyrf&pfc=a&pfb=a&plp=a&pli=a&pop=a";
    public static final long ONE_HOUR_NANO = 60L * 60L * 1000L * 1000L * 1000L;
    private final Context context;
    /**
     * Set when the latest load task finished with an error. A cached fallback in LoadTask clears
     * the error first, so in that case this stays false.
     */
    private boolean hasErrors = false;
    private boolean isFirstLoad;
    private boolean useImageRoundCorners;

    public OtherAppsAdHandler(Context context, String url, boolean isFirstLoad) {
        super(context, url, false, true);
        this.context = context;
        this.hasErrors = false;
        this.isFirstLoad = isFirstLoad;
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public void handleItemClick(ItemData item) {
        // Tries the item's own click URI first, then the app's market: page, then the store's web
        // page. Each later step runs only when the earlier one is missing or viewURL returns
        // false, so an item with no clickURI and no appId opens nothing.
        if (item.clickURI == null || !AdHandler.viewURL(context, item.clickURI)) {
            if (item.appId != null &&
                    !AdHandler.viewURL(context, "market://details?id=" + item.appId)) {
                AdHandler.viewURL(context, "https://play.google.com/store/apps/details?id=" + item.appId);
            }
        }
    }

    protected static ArrayList<ItemData> getExtraData(AdData data) {
        // Assumes extra holds the ItemData list set by LoadTask; a null AdData gives null.
        return data != null ? (ArrayList<ItemData>) data.extra : null;
    }

    @Override
    protected AdFoxDataLoader.LoadingTask<?> createLoadTask(int timeout, boolean wifiOnly) {
        return new LoadTask(context, timeout, wifiOnly, isFirstLoad) {
            @Override
            protected void onPostExecute(AdData adData) {
                synchronized (OtherAppsAdHandler.this) {
                    // Reset on every completion so the flag reflects only the latest load.
                    hasErrors = false;
                    if (getError() != null) {
                        hasErrors = true;
                        onDataCallback(State.NoData, null);
                    } else if (adData == null) {
                        onDataCallback(State.NoData, null);
                    } else {
                        final List<ItemData> extraData = getExtraData(adData);
                        if (extraData == null || extraData.isEmpty()) {
                            onDataCallback(State.NoData, null);
                        } else {
                            // imagesUri is rebuilt from the items, skipping those without an image
                            // URI.
                            adData.imagesUri.clear();
                            for (ItemData data : extraData) {
                                if (data.imageURI != null) {
                                    adData.imagesUri.add(data.imageURI);
                                }
                            }
                            loadImage(adData);
                        }
                    }
                }
            }
        };
    }

    public boolean useImageRoundCorners() {
        return useImageRoundCorners;
    }

    public void setUseImageRoundCorners(boolean useImageRoundCorners) {
        this.useImageRoundCorners = useImageRoundCorners;
    }

    @Override
    protected ImageLoaderTask createImageLoaderTask() {
        return new ImageLoaderTask(context, allowCache, wifiOnly, useImageRoundCorners()) {
            @Override
            protected AdData doInBackground(AdData... params) {
                AdData ad = params[0];
                final List<ItemData> extraData = getExtraData(ad);
                List<Bitmap> images = new ArrayList<>();
                ad.images = images;
                checkCanDownload();
                if (extraData != null) {
                    for (ItemData itemData : extraData) {
                        // Each icon is stored on its ItemData, where setupItem reads it. ad.images
                        // receives only non-null bitmaps, so its indexes need not match the item
                        // list.
                        final Bitmap bitmap = itemData.imageURI == null
                                ? null
                                : getImage(itemData.imageURI);
                        itemData.image = bitmap;
                        if (bitmap != null) {
                            images.add(bitmap);
                        }
                    }
                }
                return ad;
            }

            @Override
            protected void onPostExecute(AdData adData) {
                synchronized (OtherAppsAdHandler.this) {
                    // A null result from image loading is reported as NoData.
                    onDataCallback(adData == null ? State.NoData : State.Loaded, adData);
                }
            }
        };
    }
}
