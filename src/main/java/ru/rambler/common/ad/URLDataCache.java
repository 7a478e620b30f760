/*
 * Caches downloaded data as files in an adCache folder under the external cache directory, or the
 * internal one when external is unavailable, each named from its URL. One shared FileCache stores
 * bytes with put and reads through get, which passes an open stream to an IOReadAction and returns
 * its result, or null on a miss, a stale entry or any I/O failure. Entries expire after seven
 * days, and get also sweeps expired files at most once per ten minutes. The static helpers read a
 * stream fully into a byte array for the byte-returning get.
 */
package ru.rambler.common.ad;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class URLDataCache {
    private static FileCache instance = new FileCache();
    private static String LOG_TAG = URLDataCache.class.getName();
    private static int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static FileCache getInstance() {
        return instance;
    }

    //shouldn't be executed in UI-thread
    public static class FileCache {

        /**
         * These are removed from the lowercased URL before the character filter, so scheme, host
         * and query punctuation do not take up name length.
         */
        private static final String[] USELESS_ENTRIES = {
                "http://",
                "https://",
                "content.adfox.ru",
                "ads.adfox.ru",
                "getCode?",
                "&puid",
                "="
        };

        private static final int MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24 * 7;
        private static final int MAX_NAME_LENGTH = 60;
        /**
         * Minimum gap between directory sweeps: ten minutes.
         */
        private static final int MIN_INVALIDATION_INTERVAL = 1000 * 60 * 10;

        private static final String LEGAL_CHARS_REGEX = "[^a-z0-9_-]";

        private long lastInvalidation = 0;

        private String getItemName(String url) {
            if (url == null || url.length() == 0) {
                throw new IllegalArgumentException("Url cannot be empty");
            }

            String result = url.toLowerCase();

            for (String entry: USELESS_ENTRIES) {
                result = result.replace(entry, "");
            }

            result = result.replaceAll(LEGAL_CHARS_REGEX, "");
            int len = result.length();

            // Longer names keep their first 60 characters behind the decimal hashCode of the full
            // string, so long URLs with a common prefix usually still differ; a negative hash adds
            // a leading hyphen.
            if (len > MAX_NAME_LENGTH) {
                int hash = result.hashCode();

                result = result.substring(0, MAX_NAME_LENGTH);
                result = hash + result;
            }

            return result;
        }

        /**
         * Deletes each entry in cacheDir whose last-modified time plus maxAge is before
         * currentTime; files that cannot be deleted are only logged. Returns false without
         * touching the disk if the last sweep was under ten minutes ago.
         */
        private boolean invalidate(File cacheDir, long currentTime, int maxAge) {
            if (lastInvalidation + MIN_INVALIDATION_INTERVAL > currentTime) {
                return false;
            }

            // The timestamp is set before listing, so even a sweep of a missing directory counts
            // toward the interval.
            lastInvalidation = currentTime;

            File[] listFiles = cacheDir.listFiles();

            if (listFiles != null) {
                for (File file: listFiles) {
                    long fileAge = file.lastModified() + maxAge;

                    if (fileAge < currentTime) {
                        if (!file.delete()) {
                            Log.w(LOG_TAG, "Unable to remove stale file: " + file);
                        }
                    }
                }
            }

            return true;
        }

        /**
         * Stores data under the URL's name, replacing any earlier file. Null arguments and URLs
         * reducing to an empty name throw; later failures, I/O errors included, are logged and
         * nothing is stored.
         */
        public void put(Context ctx, String url, byte[] data) {
            if (data == null) {
                throw new NullPointerException("Parameter \"data\" cannot be empty");
            } else if (url == null) {
                throw new NullPointerException("Parameter \"url\" cannot be empty");
            }

            String itemName = getItemName(url);

            if (itemName == null || itemName.length() == 0) {
                throw new IllegalArgumentException("Invalid url: prepared name can't be empty");
            }

            try {
                File cacheDir = ctx.getExternalCacheDir();

                if (cacheDir == null) {
                    cacheDir = ctx.getCacheDir();
                }

                if (cacheDir == null) {
                    return;
                }

                File file = new File(cacheDir.toString() + "/adCache/" + itemName);

                if (file.exists() && !file.delete()) {
                    Log.e(LOG_TAG, "Unable to remove old cached file");
                    return;
                }

                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
                    Log.e(LOG_TAG, "Unable to create cache directory");
                    return;
                }

                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));

                try {
                    output.write(data);
                } finally {
                    try {
                        output.close();
                    } catch (Throwable t) {
                        Log.d(LOG_TAG, "Unable to close OutputStream");
                    }
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Unable write to cache", t);
            }
        }

        /**
         * Runs readAction on a buffered stream over the URL's file and returns its result, closing
         * the stream afterwards. Null means no cache directory, no file, a file over seven days
         * old, or an exception while reading.
         */
        public <Result> Result get(Context ctx, String url, IOReadAction<Result> readAction) {
            if (url == null) {
                throw new NullPointerException("Parameter url cannot be empty");
            } else if (readAction == null) {
                throw new NullPointerException("Parameter readAction cannot be empty");
            }

            String itemName = getItemName(url);

            if (itemName == null || itemName.length() == 0) {
                throw new IllegalArgumentException("Invalid url, prepared name can't be empty");
            }

            try {
                File cacheDir = ctx.getExternalCacheDir();

                if (cacheDir == null) {
                    cacheDir = ctx.getCacheDir();
                }

                if (cacheDir == null) {
                    Log.d(LOG_TAG, "Cache directory is not accessible");
                    return null;
                }

                long currentTime = System.currentTimeMillis();

                invalidate(new File(cacheDir.toString() + "/adCache/"), currentTime, MAX_AGE_MILLISECONDS);

                File file = new File(cacheDir.toString() + "/adCache/" + itemName);

                if (!file.exists()) {
                    return null;
                }

                // Age is checked again here because the sweep above may have been skipped by the
                // ten-minute interval.
                long fileAge = file.lastModified() + MAX_AGE_MILLISECONDS;

                if (fileAge < currentTime) {
                    Log.i(LOG_TAG, "File " + file + " is stale");
                    return null;
                }

                BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));

                try {
                    return readAction.perform(input);
                } finally {
                    try {
                        input.close();
                    } catch (Throwable t) {
                        Log.d(LOG_TAG, "Unable to close InputStream");
                    }
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Unable to read file", t);
            }

            return null;
        }

        /**
         * Reads the whole cached file into a byte array, or returns null in the same cases as the
         * generic get.
         */
        public byte[] get(Context ctx, String url) {
            return get(ctx, url, ACTION_GET_BYTES);
        }
    }

    public static byte[] getBytes(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        copyLarge(input, output);
        return output.toByteArray();
    }

    /**
     * Copies in 4 KB chunks until read returns -1 and returns the total as a long; neither stream
     * is closed here.
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n;

        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    private static final IOReadAction<byte[]> ACTION_GET_BYTES = new IOReadAction<byte[]>() {
        @Override
        public byte[] perform(BufferedInputStream in) throws IOException {
            return getBytes(in);
        }
    };
}
