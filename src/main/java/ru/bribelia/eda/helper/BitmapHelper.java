package ru.bribelia.eda.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import ru.bribelia.android.global.util.ALog;

/**
 * <p>
 * Helps to work with bitmap
 * </p>
 * 
 */
public class BitmapHelper {
	public final static String TAG = "helper.BitmapHelper";

	/**
	 * <p>
	 * Fix rotation orientation on some devices when retrieves image from camera
	 * </p>
	 * 
	 * @param picturePath
	 * @return rotated image or null on error
	 * 
	 */
	public static Bitmap getNotRotatedBitmap(String picturePath) {
		Bitmap image = null;
		try {

			// Set image source to Bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the pixels, so the result is
			// always downsampled.
			options.inSampleSize = 2;

			ExifInterface exif = new ExifInterface(picturePath);
			// -1 when the tag is absent; that is not ORIENTATION_NORMAL, so such images still go
			// through createBitmap with an unrotated matrix.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

			image = BitmapFactory.decodeFile(picturePath, options);

			if (orientation != ExifInterface.ORIENTATION_NORMAL) {

				Matrix matrix = new Matrix();
				matrix.postScale(1f, 1f);

				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				}

				// Any failure, including an undecodable file where decodeFile yields null and
				// getWidth throws, is caught below and turns into a null result.
				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix,
						true);
			}
		} catch (Exception e) {
			ALog.e(TAG, e.getMessage());
			image = null;
		}
		return image;
	}

	/**
	 * <p>
	 * Rescale bitmap to fit it into maxSize while saving proportions
	 * </p>
	 * 
	 * @param bm
	 *            - bitmap to resize
	 * @param maxSize
	 *            - max size maxSize == height & maxSize == width & actual size <= maxSize
	 * 
	 * @return resized image
	 * */
	public static Bitmap getResizedBitmap(Bitmap bm, int maxSize) {
		// Images strictly smaller than maxSize on both sides come back as the same instance; one
		// side equal to maxSize is still redrawn.
		if (bm == null) {
			return null;
		}
		int width = bm.getWidth();
		int height = bm.getHeight();
		if (width < maxSize && height < maxSize) {
			return bm;
		}
		int newWidth = width;
		int newHeight = height;
		// The longer side becomes maxSize and the other keeps the ratio with integer division,
		// e.g. 2000x1000 with maxSize 800 gives 800x400.
		if (width >= height) {
			newWidth = maxSize;
			newHeight = maxSize * height / width;
		} else {
			newHeight = maxSize;
			newWidth = maxSize * width / height;
		}
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// PERFORM MANIPULATION
		matrix.postScale(scaleWidth, scaleHeight);
		// RESIZE THE BitMap
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

}
