/*
 * Builds resized-image URLs for a resizing service and loads them into ImageViews through the
 * Universal Image Loader singleton. initialize must run first, because it sets the URL patterns
 * and key that getResizerUrl formats with. Loading is two-stage: a preview URL is displayed, and
 * however that ends, the full URL is displayed into the same view. A progress view is shown at the
 * start and hidden when the full load ends. The nested ConvolutionMatrix applies a 3x3 filter to a
 * loaded bitmap, and static helpers work out a target size from layout params or the view's max
 * dimensions.
 */
package ru.bribelia.android.global.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.bribelia.android.global.GlobalApplication;
import ru.bribelia.android.global.helper.StringHelper;
import ru.bribelia.android.global.helper.ViewHelper;

public class BitmapLoader {
	public static final String TAG = "helper.BitmapLoader";
	
	/**
	 * Lazily created shared instance; getInstance builds it under the class lock.
	 */
	private static BitmapLoader sInstance;
	
	/**
	 * Fixed key placed in URLs; when null, getResizerUrl uses a hash of the content path instead.
	 */
	private String mKey;
	private String mPathPattern;
	private String mContentPattern;

	public static BitmapLoader getInstance() {
		if (sInstance == null) {
			synchronized (BitmapLoader.class) {
				if (sInstance == null)
					sInstance = new BitmapLoader();
			}
		}
		return sInstance;
	}
	
	/**
	 * Kernel weights plus Factor, the divisor, and Offset, added after dividing; both default to
	 * 1.
	 */
	public static class ConvolutionMatrix {
		public static final int SIZE = 3;
		public double Matrix[][];
		public double Factor = 1;
		public double Offset = 1;
		
		public ConvolutionMatrix (int size) {
			Matrix = new double[size][size];
		}
		
		/**
		 * Both loops are bounded by SIZE, so only the top-left 3x3 cells are touched, whatever
		 * size was passed to the constructor.
		 */
		public void setAll (double value) {
			for (int x = 0; x < SIZE; ++x) {
				for (int y = 0; y < SIZE; ++y) {
					Matrix[x][y] = value;
				}
			}
		}
		
		/**
		 * Copies a 3x3 config into the kernel; config must have at least 3 rows of 3 values.
		 */
		public void applyConfig (double[][] config) {
			for(int x = 0; x < SIZE; ++x) {
				for(int y = 0; y < SIZE; ++y) {
					Matrix[x][y] = config[x][y];
				}
			}
		}
		
		/**
		 * Each output pixel is the weighted sum of its 3x3 neighbourhood per colour channel,
		 * divided by Factor, plus Offset, clamped to 0..255, with alpha copied from the centre
		 * pixel. Example: all weights 1, Factor 9 and Offset 1 over a uniform red of 90 give 810 /
		 * 9 + 1 = 91.
		 */
		public static Bitmap computeConvolution3x3(Bitmap src, ConvolutionMatrix matrix) {
			int width = src.getWidth();
			int height = src.getHeight();
			Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
			
			int A, R, G, B;
			int sumR, sumG, sumB;
			int[][] pixels = new int[3][3]; 
			
			// Windows start at each pixel up to width-3 and height-3 and write their centre at
			// (x+1, y+1), so the outermost row and column on every side are not written and keep
			// the new bitmap's initial contents.
			for(int y = 0; y < height - 2; ++y) {
				for(int x = 0; x < width - 2; ++x) {
					
					for(int i = 0; i < 3; ++i)
						for(int j = 0; j < 3; ++j)
							pixels[i][j] = src.getPixel(x + i, y + j);
					   
					A = Color.alpha(pixels[1][1]);
					
					sumR = sumG = sumB = 0;
					
					for(int i = 0; i < 3; ++i) {
						for(int j = 0; j < 3; ++j) {
							sumR += (Color.red(pixels[i][j]) * matrix.Matrix[i][j]);
							sumG += (Color.green(pixels[i][j]) * matrix.Matrix[i][j]);
							sumB += (Color.blue(pixels[i][j]) * matrix.Matrix[i][j]);
						}
					}
					
					R = (int)(sumR / matrix.Factor + matrix.Offset);
					if(R < 0) { R = 0; }
					else if(R > 255) { R = 255; }
					
					G = (int)(sumG / matrix.Factor + matrix.Offset);
					if(G < 0) { G = 0; }
					else if(G > 255) { G = 255; }
					
					B = (int)(sumB / matrix.Factor + matrix.Offset);
					if(B < 0) { B = 0; }
					else if(B > 255) { B = 255; }
					
					result.setPixel(x + 1, y + 1, Color.argb(A, R, G, B));
				}
			}
		
			return result; 
		}

	}

	/**
	 * Sets bounds so the drawable's bottom centre sits at the origin; for example, a 20x30 pin
	 * gets bounds (-10, -30, 10, 0).
	 */
	public static Drawable boundCenterBottom(Drawable pin) {
		pin.setBounds(-pin.getIntrinsicWidth() / 2, -pin.getIntrinsicHeight(), pin.getIntrinsicWidth() / 2, 0);
		return pin;
	}

	// falls back to the ImageView's max width/height when the layout size is not fixed
	public static ImageSize getViewSize(View v) {
		// match_parent and wrap_content are negative constants, so they take the reflective path;
		// a resulting 0 later becomes "-" in the URL.
		ViewGroup.LayoutParams params = v.getLayoutParams();
		
		int width = (params.width > 0) ? params.width : getIntFieldValue(v, "mMaxWidth");
		int height = (params.height > 0) ? params.height : getIntFieldValue(v, "mMaxHeight");
		return new ImageSize(width, height);
	}
	
	/**
	 * Reads the named private int field declared on ImageView by reflection, whatever object is
	 * passed. Returns 0 if the value is not strictly between 0 and Integer.MAX_VALUE, or if the
	 * lookup fails.
	 */
	public static int getIntFieldValue(Object object, String name) {
	    try {
	    	Field field = ImageView.class.getDeclaredField(name);
	        field.setAccessible(true);
	        int fieldValue = (Integer) field.get(object);
	        if (fieldValue > 0 &&  fieldValue < Integer.MAX_VALUE) {
	        	return fieldValue;
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return 0;
	}
	

	public void initialize(String resizerUrl, String resizerKey) {
		mKey = resizerKey;
		// Example: resizerUrl "R" gives "R/%1$s/%2$s", where the first slot takes the key or hash
		// and the second the content path.
		mPathPattern = resizerUrl + "/%1$s/%2$s";
		// The content path is prefix, width, "x", height, "/", host, then path.
		mContentPattern = "%1$s%2$sx%3$s/%4$s%5$s";
	}

    public void loadBitmapForView(ImageView imageView, String previewPath, final String fullPath, Animation appearAnim, final View progress) {
    	loadBitmapForView(imageView, getViewSize(imageView), previewPath, fullPath, appearAnim, progress, null);
    }

	public void loadBitmapForView(final ImageView imageView, String previewPath, final String fullPath, Animation appearAnim, final View progress,
			final ConvolutionMatrix matrix) {
		
		loadBitmapForView(imageView, getViewSize(imageView), previewPath, fullPath, appearAnim, progress, matrix);
	}

	public void loadBitmapForView(final ImageView imageView, ImageSize imageSize, String previewPath, final String fullPath, Animation appearAnim,
			final View progress, final ConvolutionMatrix matrix) {

		loadBitmapForView(imageView, imageSize, previewPath, fullPath, appearAnim, progress, matrix, false);
	}
	
	/**
	 * Shows progress, then loads the preview URL; every outcome of the preview load starts the
	 * full load into the same view.
	 */
	public void loadBitmapForView(final ImageView imageView, ImageSize imageSize, String previewPath, final String fullPath, Animation appearAnim,
			final View progress, final ConvolutionMatrix matrix, final boolean updateMatrix) {
		ViewHelper.setBlockPresent(progress, true);
		final String resizerPreview = getResizerUrl(imageSize.getWidth(), imageSize.getHeight(), previewPath);
		final String resizerFull = getResizerUrl(imageSize.getWidth(), imageSize.getHeight(), fullPath);
		ImageLoader.getInstance().displayImage(resizerPreview, imageView, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loadBigImage(imageView, resizerFull, progress, matrix, updateMatrix);
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loadBigImage(imageView, resizerFull, progress, matrix, updateMatrix);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				loadBigImage(imageView, resizerFull, progress, matrix, updateMatrix);
			}
		});
	}

	/**
	 * Returns null for a null or empty path, and also when the key is null and no hash can be
	 * made. Example: width 200, height 0, host h and path /p.jpg give the content path
	 * "c200x-/h/p.jpg", so the result is resizerUrl/key/c200x-/h/p.jpg.
	 */
	protected String getResizerUrl(int width, int height, String full) {
		String url = null;
		if (full != null && full.length() != 0) {
			Uri uri = Uri.parse(full);

			if (mKey == null) {
				String path = String.format(mContentPattern, "c", normilizeSize(width), normilizeSize(height), uri.getHost(), uri.getPath());
				String md5 = md5(path);
				if (md5 != null) {
					url = String.format(mPathPattern, md5, path);
				}
			} else {
				String path = String.format(mContentPattern, "c", normilizeSize(width), normilizeSize(height), uri.getHost(), uri.getPath());
				url = String.format(mPathPattern, mKey, path);
			}
		}
		return url;
	}

	/**
	 * Zero or negative sizes become "-" in the URL.
	 */
	protected String normilizeSize(int size) {
		return (size > 0 ? Integer.toString(size) : "-");
	}

	private void loadBigImage(final ImageView imageView, String resizerFull, final View progress, final ConvolutionMatrix matrix,
			final boolean updateMatrix) {
		ImageLoader.getInstance().displayImage(resizerFull, imageView, new ImageLoadingListener() {
			public void onLoadingStarted(String imageUri, View view) {
			}

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				ViewHelper.setBlockPresent(progress, false);
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {						
				// The convolution runs only when both a bitmap and a kernel are present.
				if (loadedImage != null && matrix != null) {
					loadedImage = ConvolutionMatrix.computeConvolution3x3(loadedImage, matrix);
				}
				
				// update image view to fit view width
				if (updateMatrix) {
					// The scale makes the image span the screen width. For example, a 1080 px
					// screen and a 540x400 image give a scale of 2.0 and a view height of 800.
					final float scale = 1.0f * imageView.getResources().getDisplayMetrics().widthPixels / loadedImage.getWidth();
					imageView.getLayoutParams().height = (int)(loadedImage.getHeight() * scale);
					imageView.setLayoutParams(imageView.getLayoutParams());
				}
				ViewHelper.setBlockPresent(progress, false);
			}

			public void onLoadingCancelled(String imageUri, View view) {
				ViewHelper.setBlockPresent(progress, false);
			}
		});
	}

	/**
	 * Hashes the path with the registry's resizer secret appended and returns the hex form of the
	 * MD5 digest, or null when no secret is set or MD5 is unavailable.
	 */
	protected final String md5(String s) {
		String hashtext = null;
		String resizerSecret = GlobalApplication.getRegistry().getResizerSecret();
		if (resizerSecret != null) {
			String str = s + resizerSecret;
			try {
				MessageDigest m = MessageDigest.getInstance("MD5");
				m.update(str.getBytes());
				byte[] digest = m.digest();
				hashtext = StringHelper.convertToHex(digest);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return hashtext;
	}

}
