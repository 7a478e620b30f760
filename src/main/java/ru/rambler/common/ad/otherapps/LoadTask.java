/*
 * Loads the other-apps list for a URI on a background thread, parses a JSON or XML response into
 * AdData whose extra field holds the ItemData list, and keeps that list in a cache keyed by the
 * URI string. doInBackground picks the order of sources. On a first load it asks the network first
 * and falls back to the cache on failure; otherwise it reads the cache first and asks the network
 * only on a miss. Every list written to the cache goes through marshall and every read goes
 * through unmarshall, so the two must keep the same layout.
 */
package ru.rambler.common.ad.otherapps;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.IOReadAction;
import ru.rambler.common.ad.URLDataCache;
import ru.rambler.common.ad.adfox.AdFoxDataLoader;
import ru.rambler.common.ad.adfox.AdFoxXmlParser;

public abstract class LoadTask extends AdFoxDataLoader.LoadingTask<AdData> {

    private static final String TAG = "ru.rambler.common.ad.otherapps.LoadTask";

    private final Context context;
    /**
     * Chooses network-first (true) or cache-first (false) ordering in doInBackground.
     */
    private final boolean isFirstLoad;

    public LoadTask(Context context, int timeout, boolean wifiOnly, boolean isFirstLoad) {
        super(timeout, wifiOnly);
        this.context = context;
        this.isFirstLoad = isFirstLoad;
    }

    @Override
    protected AdData doInBackground(final URI... params) {
        AdData adData;
        final URI dataURI = params[0];
        if (isFirstLoad) {
            adData = super.doInBackground(params);
            putItemsToCache(dataURI, adData);
        } else {
            adData = readFromCache(dataURI);
        }
        if (adData == null) {
            if (isFirstLoad) {
                final Integer statusCode = getStatusCode();
                // The cache fallback applies only when no HTTP status arrived or the status was
                // 5xx; a 404, for example, keeps the null result and its error.
                if (statusCode == null || isServerErrorCode(statusCode)) {
                    adData = readFromCache(dataURI);
                }
                if (adData != null) {
                    final Throwable error = getError();
                    if (error != null) {
                        Log.i(TAG, "Unable to load OtherApps data, use cached data", error);
                        // Clearing the error lets the handler's completion code treat the cached
                        // list as a success instead of reporting NoData.
                        setError(null);
                    }
                }
            } else {
                // The cache missed, so the network is tried and its result is stored for the next
                // cache-first load.
                adData = super.doInBackground(params);
                putItemsToCache(dataURI, adData);
            }
        }
        return adData;
    }

    private void putItemsToCache(URI dataURI, AdData adData) {
        if (adData != null) {
            // extra is assumed to hold ItemData objects, as both parsers set it; a null extra is
            // stored as the -1 marker.
            final List<ItemData> items = (List<ItemData>) adData.extra;
            writeToCache(dataURI, items);
        }
    }

    @Override
    protected AdData doOnNoNetwork(URI uri) {
        Log.i(TAG, "No network connection, attempt to load from cache");
        // Only the cache is consulted here, so with no connection the result is null unless an
        // earlier load stored this URI.
        return readFromCache(uri);
    }

    @Override
    protected AdData getValue(URI uri, String contentType, String data) throws SAXException, JSONException {
        // Example: "application/json; charset=utf-8" and "text/javascript" go to the JSON parser,
        // while "text/xml" or a missing content type go to the XML parser.
        return isJSONResponse(contentType) ? getFromJSON(uri, data) : getFromXML(uri, data);
    }

    protected AdData getFromJSON(final URI uri, final String data) throws SAXException, JSONException {
        AdData result;
        JSONObject json = new JSONObject(data);
        result = new AdData(uri);
        final ArrayList<ItemData> items = new ArrayList<>();
        // A missing loadControlUri leaves the field null, as the XML parser does.
        result.loadControlUri = json.has("loadControlUri") ? URI.create(json.getString("loadControlUri")) : null;
        result.extra = items;
        final String packageId = context.getPackageName();
        // A missing apps array yields an AdData with an empty list, which the handler reports as
        // NoData. JSON items keep their array order, unlike the XML path, which sorts them.
        JSONArray appsJson = (JSONArray)json.opt("apps");
        if (appsJson != null) {
            for (int i = 0; i < appsJson.length(); i++) {
                ItemData item;
                JSONObject appJson = appsJson.getJSONObject(i);
                if (appJson != null) {
                    item = new ItemData(appJson);
                } else {
                    item = null;
                }
                if (item != null && checkPackageId(packageId, item)) {
                    items.add(item);
                }
            }
        }
        return result;
    }

    private boolean isServerErrorCode(int statusCode) {
        return statusCode >= 500;
    }

    private AdData getFromXML(final URI uri, final String data) throws SAXException {
        // Items for the running app are removed in place through the iterator, then the rest are
        // sorted by ItemData.COMPARATOR_ITEM_ORDER.
        AdData result = AdFoxXmlParser.parse(data, new XmlParser(new AdData(uri)));
        if (result != null && result.extra != null) {
            final String packageId = context.getPackageName();
            final ArrayList<ItemData> items = (ArrayList<ItemData>) result.extra;
            final Iterator<ItemData> iterator = items.iterator();
            while (iterator.hasNext()) {
                ItemData item = iterator.next();
                if (!checkPackageId(packageId, item)) {
                    iterator.remove();
                }
            }

            Collections.sort(items, ItemData.COMPARATOR_ITEM_ORDER);
        }
        return result;
    }

    private boolean isJSONResponse(String contentType) {
        boolean result = false;
        if (contentType != null) {
            contentType = contentType.toUpperCase();
            result = contentType.contains("JSON") || contentType.contains("JAVASCRIPT");
        }
        return result;
    }

    private boolean checkPackageId(String packageId, ItemData item) {
        // The comparison ignores case, and an item with a null appId is kept because
        // equalsIgnoreCase returns false for null.
        return !packageId.equalsIgnoreCase(item.appId);
    }

    private AdData readFromCache(final URI uri) {
        // The key is the full URI string, the same key writeToCache uses; callers treat a null
        // return as a cache miss.
        return URLDataCache.getInstance().get(context, uri.toString(), new IOReadAction<AdData>() {
            @Override
            public AdData perform(BufferedInputStream bufferedInputStream) throws IOException {
                AdData data = new AdData(uri);
                data.extra = unmarshall(bufferedInputStream);
                return data;
            }
        });
    }

    private void writeToCache(final URI uri, final List<ItemData> data) {
        try {
            // A write failure is only logged, so freshly loaded data is still returned.
            URLDataCache.getInstance().put(context, uri.toString(), marshall(data));
        } catch (IOException e) {
            Log.e(TAG, "Error while writing to cache", e);
        }
    }

    /**
     * Layout: an int count, or -1 for a null list, followed by each element's writeExternal output
     * inside one object stream. A list of two items becomes the stream header, the int 2, then the
     * two records.
     */
    public static byte[] marshall(List<? extends Externalizable> value) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(bout);
        final boolean isNull = (value == null);
        try {
            // a size of -1 marks a null list
            oout.writeInt(isNull ? -1 : value.size());
            if (!isNull) {
                for (Externalizable data : value) {
                    data.writeExternal(oout);
                }
            }
            oout.flush();
            return bout.toByteArray();
        } finally {
            oout.close();
        }
    }

    protected static ArrayList<ItemData> unmarshall(BufferedInputStream bis) throws IOException {
        ObjectInputStream oinp = new ObjectInputStream(bis);
        try {
            // A negative count restores a null list. Otherwise exactly size records are read, each
            // by the ItemData constructor taking the stream, which must read back what
            // writeExternal wrote.
            final int size = oinp.readInt();
            if (size < 0) {
                return null;
            }
            ArrayList<ItemData> result = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                result.add(new ItemData(oinp));
            }
            return result;
        } finally {
            oinp.close();
        }
    }

}
