/*
 * Background task that fills an AdData with bitmaps fetched from its image URIs. doInBackground
 * first decides once whether network access is allowed under the Wi-Fi-only setting, then loads
 * each URI through getImage. getImage either goes through the shared byte cache, downloading and
 * storing on a miss and decoding with downsampling, or decodes the network stream directly.
 * Failures are logged and become null; failed URIs move from imagesUri to invalidImagesUri, and
 * the task yields null when no image loads. Rounded corners are optional.
 */
package ru.rambler.common.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.rambler.common.ad.adfox.AdFoxDataLoader;

public abstract class ImageLoaderTask extends AsyncTask<AdData, Void, AdData> {

	/**
	 * Cached images are downsampled by powers of two while half the shorter side is still at least
	 * 128 px.
	 */
	private final static int MAX_IMAGE_SIZE = 128;
	private static String LOG_TAG = ImageLoaderTask.class.getName();
	
	private final Context context;
	private final boolean allowUseCache;
	private final boolean wifiOnly;
	/**
	 * Set at the start of each doInBackground by checkCanDownload and read by getImage.
	 */
	private boolean canDownload;
	private final boolean useRoundCorners;
	
	/**
	 * Reads the whole stream into bytes for the cache.
	 */
	public static IOReadAction<byte[]> ACTION_GET_DATA = new IOReadAction<byte[]>() {			
		@Override
		public byte[] perform(BufferedInputStream steam)  throws IOException {
			return toByteArray(steam);
		}
	};
	
	/**
	 * An instance field because it reads useRoundCorners; it decodes at full size, with no
	 * downsampling.
	 */
	public final IOReadAction<Bitmap> ACTION_GET_BITMAP = new ru.rambler.common.ad.IOReadAction<Bitmap>() {

		@Override
		public Bitmap perform(BufferedInputStream stream)
				throws IOException {
			Bitmap result = BitmapFactory.decodeStream(stream);
			if(useRoundCorners){
				result = getRoundedCornerBitmap(result);
			}
			return result;
		}
	};
	
	public ImageLoaderTask(Context context, boolean allowUseCache, boolean wifiOnly, boolean useRoundCorners) {
		super();
		this.context = context;
		this.allowUseCache = allowUseCache;
		this.wifiOnly = wifiOnly;
		this.useRoundCorners = useRoundCorners;
	}
	
	@Override
	protected AdData doInBackground(AdData... params) {
		AdData data = params[0];
		List<URI> invalidImagesUri = null; //Коллекция для нераскачавщихся по Uri.
		List<Bitmap> images = new ArrayList<Bitmap>();
		checkCanDownload();
		for (Iterator<URI> iterator = data.imagesUri.iterator(); iterator.hasNext();) {
			URI url = iterator.next();
			Bitmap image = getImage(url);
			if(image == null) {
				iterator.remove();
				if(invalidImagesUri == null) {
					invalidImagesUri = new ArrayList<URI>();					
				}
				invalidImagesUri.add(url);
			}
			else {
				images.add(image);
			}
		}
		data.invalidImagesUri = invalidImagesUri;
		data.images = images;
		if(images.isEmpty()) {
			data = null;
		}
		return data;
	}
	
	protected boolean checkCanDownload() {
		// True unless Wi-Fi-only is set and Wi-Fi is unavailable.
		canDownload = !wifiOnly || AdFoxDataLoader.isWifiAvailable(context);
		return canDownload;
	}

	protected Bitmap getImage(URI uri) {
		Bitmap bitmap = null;
		try {
			// With the cache on and downloads not allowed, cached entries still load; only misses
			// give null.
			if (allowUseCache) {
				byte[] bytes = URLDataCache.getInstance().get(context, uri.toString(), ACTION_GET_DATA);
				if (bytes == null) {
					if (canDownload) {
						bytes = download(uri, ACTION_GET_DATA);
					}
					if (bytes != null) {
						URLDataCache.getInstance().put(context, uri.toString(), bytes);
					}
				}
				bitmap = (bytes != null) ? getBitmap(bytes) : null;
			} else {
				bitmap = (canDownload) ? download(uri, ACTION_GET_BITMAP) : null;
			}
		} catch (Throwable e) {
			Log.e(LOG_TAG, "Unable to load image " + uri, e);
		}
		return bitmap;
	}
	
	/**
	 * Any Throwable from opening, reading or the action is logged and turns into null; the stream
	 * is closed and the connection disconnected in every case.
	 */
	protected static <Result> Result download(URI uri, IOReadAction<Result> action) {
		Result result = null;
		HttpURLConnection connection = null;
		BufferedInputStream bufferedStream = null;
		try {
			URL url = uri.toURL(); 
			connection = (HttpURLConnection) (url.openConnection());  
			bufferedStream = new BufferedInputStream(connection.getInputStream());
			result = action.perform(bufferedStream);
		} catch(Throwable e) {
			Log.e(LOG_TAG, "Unable to load " + uri, e);
		} finally {
			closeResource(bufferedStream);
			if(connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}
	
	/**
	 * Decodes twice: first only the bounds, then with a sample size. For a 1000x600 image the
	 * shorter side is 600; 600/2 = 300 and 600/4 = 150 pass, 600/8 = 75 stops, so inSampleSize is
	 * 4 and the result is about 250x150. Undecodable bytes give negative bounds, so the factor
	 * stays 1.
	 */
	protected Bitmap getBitmap(byte[] bytes) {
		Bitmap result;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);  
		int targetSize = Math.min(options.outHeight, options.outWidth);
		int scaleFactor = 1;
		while(targetSize / (scaleFactor * 2) >= MAX_IMAGE_SIZE) {
			scaleFactor *= 2;
		}
		options.inJustDecodeBounds = false;  
		options.inSampleSize = scaleFactor;
		result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		if(useRoundCorners){
			result = getRoundedCornerBitmap(result);
		}

		return result;
	}
	
	/**
	 * Closes only the output; the caller owns the input stream, which download closes.
	 */
	public static byte[] toByteArray(InputStream stream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			URLDataCache.copyLarge(stream, output);
			return output.toByteArray();
		} finally {
			closeResource(output);
		}
	}
	
	/**
	 * Close errors are logged at debug level and swallowed.
	 */
	private static void closeResource(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.d(LOG_TAG, "Error while closing resource", e);
			}
		}
	}	
	
	/**
	 * Paints a white rounded rectangle, then draws the source with SRC_IN so that only the pixels
	 * inside it remain. The corner radius is 18 percent of the width, so 100 px wide gives 18 px.
	 * The input bitmap is recycled and must not be used afterwards.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
	    int width = bitmap.getWidth();
	    Bitmap output = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	 
	    int color = 0xffffffff;
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, width, bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    float roundPx = (width * 0.18f);
	 
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	 
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    bitmap.recycle();
	 
	    return output;
	}
}
