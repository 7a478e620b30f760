/*
 * Lets the user capture or pick a photo for a recipe, shows it, and hands it to
 * PhotoUploadService. onCreate reads state from the launch intent or the saved bundle, and opens
 * the image chooser when there is nothing to upload yet. onActivityResult collects up to three
 * candidates: a bitmap in the "data" extra, the temp capture file, and the file behind the
 * returned URI. It keeps the largest, rejects small ones, and re-encodes the winner into a temp
 * file kept in mUploadFile. mIsAcquireStarted and mTempCapture are saved across recreation, so a
 * chooser result that arrives after a restart still finds its capture file.
 */
package ru.bribelia.eda.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.CommonConstants;
import ru.bribelia.eda.R;
import ru.bribelia.eda.helper.BitmapHelper;
import ru.bribelia.eda.helper.FileHelper;
import ru.bribelia.eda.sevices.PhotoUploadService;

public class PhotoAddActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "app.PhotoAddActivity";
	/**
	 * These keys serve both the launch intent and the saved-state bundle, because onCreate reads
	 * either one through the same Bundle.
	 */
	public static final String EXTRA_RECIPE_ID = TAG + "_recipeId";
	public static final String EXTRA_RECIPE_NAME = TAG + "_recipeName";
	public static final String EXTRA_PHOTO_PATH = TAG + "_photoPath";
	/**
	 * Set while the chooser is open, so a recreated activity does not launch a second chooser.
	 */
	public static final String EXTRA_IS_ACQUIRE_STARTED = TAG + "_isAcquireStarted";
	private static final String EXTRA_TEMP_CAPTURE = TAG + "_tempCapture";
	
  /**
   * Used only to flip the foreground flag in onPause and onResume.
   */
  private static final EdaRegistry sRegistry = (EdaRegistry)EdaApplication.getRegistry();
  
	/**
	 * Request code that onActivityResult matches to handle the chooser result.
	 */
	public static final int ACQUIRE_IMAGE = 11111;

	/**
	 * Tags stored in PictureInfo.source that tell which candidate won, and so where the full
	 * bitmap is reloaded from.
	 */
	private static final int PHOTO_SOURCE_FILE = 1;
	private static final int PHOTO_SOURCE_EXTRA_URI = 2;
	private static final int PHOTO_SOURCE_EXTRA_DATA = 3;

	private long mRecipeId;
	private String mRecipeName;
	private boolean mIsAcquireStarted;

	/**
	 * mTempCapture is the camera output target, replaced on each acquireImage call; mUploadFile is
	 * the re-encoded photo and counts only while it exists on disk.
	 */
	private File mTempCapture, mUploadFile;

	private ImageView mImage;
	private View mSubmit;
	private TextView mAcquire;

	/**
	 * Builds the two extras that onCreate reads on a fresh start.
	 */
	public static Intent getPhotoAddIntent(Context context, long recipeId, String recipeName) {
		Intent intent = new Intent(context, PhotoAddActivity.class);
		intent.putExtra(EXTRA_RECIPE_ID, recipeId);
		intent.putExtra(EXTRA_RECIPE_NAME, recipeName);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_photo_add);

		mSubmit = findViewById(R.id.photo_add_submit);
		mSubmit.setOnClickListener(this);
		mAcquire = (TextView) findViewById(R.id.photo_add_acquire);
		mAcquire.setOnClickListener(this);
		mImage = (ImageView) findViewById(R.id.photo_add_image);
		mImage.setOnClickListener(this);

		// After recreation the saved bundle replaces the intent extras entirely.
		Bundle data = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
		mRecipeId = data.getLong(EXTRA_RECIPE_ID);
		mRecipeName = data.getString(EXTRA_RECIPE_NAME);
		mIsAcquireStarted = data.getBoolean(EXTRA_IS_ACQUIRE_STARTED, false);
		String tempPath = data.getString(EXTRA_TEMP_CAPTURE);
		if (tempPath != null) {
			mTempCapture = new File(tempPath);
		}
		String path = data.getString(EXTRA_PHOTO_PATH);
		if (path == null) {
			// No photo yet and no chooser pending, so one is opened at once.
			if (!mIsAcquireStarted){
			  mAcquire.setText(getString(R.string.caption_photo_acquire));
			  acquireImage();
			}
		} else {
			mUploadFile = new File(path);
			// A saved path whose file has since been deleted is treated as having no photo.
			if (hasFileToUpload()) {
			  mAcquire.setText(getString(R.string.caption_photo_replace));
				showPhoto(mUploadFile.getAbsolutePath());
			} else {
			  mAcquire.setText(getString(R.string.caption_photo_acquire));
			  acquireImage();
			}
		}

	}
	
	@Override
	protected void onPause(){
	  super.onPause();
	  sRegistry.setIsAppInForeground(false);
	}
	
	@Override
	protected void onResume(){
	  super.onResume();
    sRegistry.setIsAppInForeground(true);
	}
	
	@Override
	protected void onStart(){
	  super.onStart();
	}
	
	@Override
	protected void onStop(){
	  super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(EXTRA_RECIPE_ID, mRecipeId);
		outState.putString(EXTRA_RECIPE_NAME, mRecipeName);
		// Only an existing file's path is saved, so a vanished file restores as null and triggers
		// a new acquire.
		outState.putString(EXTRA_PHOTO_PATH, hasFileToUpload() ? mUploadFile.getAbsolutePath() : null);
		outState.putBoolean(EXTRA_IS_ACQUIRE_STARTED, mIsAcquireStarted);
		outState.putString(EXTRA_TEMP_CAPTURE, mTempCapture == null ? null : mTempCapture.getAbsolutePath());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACQUIRE_IMAGE:
			// Cleared first, so every outcome allows a new acquire.
			mIsAcquireStarted = false;
			if (resultCode == RESULT_OK) {
				try {
					Object bitmapPhoto = null;
					String filePhoto = null;

					// Resolves the URI to a filesystem path through the MediaStore DATA column; if
					// the provider returns no cursor, the raw URI path is used instead.
					if (data != null && data.getData() != null) {
						// Obtain "by URI" image
						Uri uri = data.getData();
						if (uri != null) { // if returned URI is null, do
																// not try to parse it
							String[] imgProjection = { MediaStore.Images.Media.DATA };
							CursorLoader loader = new CursorLoader(getBaseContext(), data.getData(),
									imgProjection, null, null, null);
							Cursor cursor = loader.loadInBackground();
							if (cursor == null) {
								filePhoto = uri.getPath();
							} else {
								int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								cursor.moveToFirst();
								filePhoto = cursor.getString(column_index);
							}
						}
						// Read alongside the URI so both can compete as candidates.
						if (data.getExtras() != null) {
							bitmapPhoto = data.getExtras().get("data");
						}
					}
					// A later candidate replaces the current best only when it is strictly wider
					// or taller, so on equal sizes the order here decides: extra bitmap, then temp
					// file, then URI file. If every candidate is null, the dimension check below
					// throws, and the catch reports failure.
					PictureInfo pictureInfo = chooseBestPicture(
							getPictureInfo(bitmapPhoto, PHOTO_SOURCE_EXTRA_DATA),
							getPictureInfo(mTempCapture == null ? null : mTempCapture.getAbsolutePath(),
									PHOTO_SOURCE_FILE), getPictureInfo(filePhoto, PHOTO_SOURCE_EXTRA_URI));
					ALog.d(TAG, "Best photo: " + pictureInfo);

					// For example, 480x320 passes because 480 > 464, while 464x464 is rejected.
					if (checkPictureDimentions(pictureInfo)) {
						Bitmap bitmap = null;
						// Reloads the full pixels from the winning source, since the info holds
						// only dimensions.
						switch (pictureInfo.source) {
						case PHOTO_SOURCE_FILE:
							bitmap = BitmapHelper.getNotRotatedBitmap(mTempCapture.getAbsolutePath());
							break;
						case PHOTO_SOURCE_EXTRA_URI:
							bitmap = BitmapHelper.getNotRotatedBitmap(filePhoto);
							break;
						case PHOTO_SOURCE_EXTRA_DATA:
							bitmap = (Bitmap) data.getExtras().get("data");
							break;
						}

						// The capture file is removed once decoded, before the upload copy is
						// written.
						if (mTempCapture != null) {
							FileHelper.deleteFile(mTempCapture);
							mTempCapture = null;
						}
						File file = FileHelper.createTempFile("to_upload.jpg");
						file.getParentFile().mkdirs();
						// Re-encodes at quality 75 into to_upload.jpg, whatever the source format
						// was.
						bitmap.compress(CommonConstants.PHOTO_COMPRESS_FORMAT, 75, new FileOutputStream(file));
						mUploadFile = file;
					} else {
						// A previously accepted photo is kept; the activity closes only when there
						// is none.
						Toast.makeText(this, R.string.text_toast_photo_too_small, Toast.LENGTH_LONG).show();
						if (!hasFileToUpload()) {
							finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getBaseContext(), R.string.text_toast_photo_obtain_fail, Toast.LENGTH_LONG).show();
					if (!hasFileToUpload()) {
						finish();
					}
				}
				
			} else if (resultCode == RESULT_CANCELED) {				  
			  // Cancelling with an earlier photo pending keeps the screen open on that photo.
			  if (!hasFileToUpload()){
			    setResult(RESULT_CANCELED);
			    finish();
			  }
			}
      // Refreshes the caption and preview after every outcome of this request.
      if (hasFileToUpload()) {
        mAcquire.setText(getString(R.string.caption_photo_replace));
        showPhoto(mUploadFile.getAbsolutePath());
      } else {
        mAcquire.setText(getString(R.string.caption_photo_acquire));
      }
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A pending photo would be lost, so the user is asked to confirm first.
		if (hasFileToUpload()) {
			askAndExit();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_add_submit:
			uploadImage();
			break;
		case R.id.photo_add_acquire:
		// Tapping the preview re-opens the chooser just as the button does.
		case R.id.photo_add_image:
			acquireImage();
			break;
		}

	}

	/**
	 * The camera intent becomes the chooser's main target; each gallery app is added as an extra
	 * entry, and all of them point EXTRA_OUTPUT at a fresh temp file.
	 */
	private void acquireImage() {
	  mIsAcquireStarted = true;
		mTempCapture = FileHelper.createTempFile("capture.jpg");
		mTempCapture.getParentFile().mkdirs();

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null).putExtra(
				MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempCapture));

		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null).putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(mTempCapture)).setType("image/*");

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(galleryIntent, 0);
		Intent[] filesIntent = new Intent[list.size()];

		// Each match becomes an explicit copy of the gallery intent, so each app shows as its own
		// chooser entry.
		for (int i = 0; i < list.size(); i++) {
			filesIntent[i] = new Intent(galleryIntent).setClassName(
					list.get(i).activityInfo.applicationInfo.packageName, list.get(i).activityInfo.name);
		}

		Intent intent = new Intent(Intent.ACTION_CHOOSER);
		// The chooser title says "replace" when a photo is already pending.
		if (hasFileToUpload()) {
		  intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.caption_chooser_photo_add_replace));
		} else {		  
      intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.caption_chooser_photo_add_acquire));
      
		}
		intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, filesIntent);
		intent.putExtra(Intent.EXTRA_INTENT, cameraIntent);

		startActivityForResult(intent, ACQUIRE_IMAGE);

	}

	private void askAndExit() {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle(null)
				.setMessage(R.string.title_dialog_photo_add_cancel).setPositiveButton(R.string.caption_dialog_photo_add_cancel_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming discards both temp files and reports cancellation to the
						// caller.
						setResult(RESULT_CANCELED);
						FileHelper.deleteFile(mTempCapture);
						FileHelper.deleteFile(mUploadFile);
						finish();
					}
				}).setNegativeButton(R.string.caption_dialog_photo_add_cancel_no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dlg.show();
	}

	private boolean hasFileToUpload() {
		// Checks the disk as well as the field, because the file may be removed outside this
		// activity.
		return mUploadFile != null && mUploadFile.exists();
	}

	private void showPhoto(String path) {
		// Decodes the whole file into a drawable for the preview.
		Drawable d = Drawable.createFromPath(path);
		mImage.setImageDrawable(d);
	}

	private void uploadImage() {

		// The service receives only the file path. The upload file is not deleted here, but the
		// capture file is.
		Intent uploadIntent = PhotoUploadService.getUploapPhotoIntent(this, mRecipeId, mRecipeName,
				mUploadFile.getAbsolutePath());
		startService(uploadIntent);

		FileHelper.deleteFile(mTempCapture);

		Toast.makeText(this, R.string.text_toast_photo_upload, Toast.LENGTH_LONG).show();

		EdaApplication.getVoteUtil().incrementAndCheck(this, 4);

		// The caller gets RESULT_OK once the upload service has been started.
		setResult(RESULT_OK);
		finish();
	}

	private PictureInfo chooseBestPicture(PictureInfo... pictures) {
		// Returns null when every argument is null.
		PictureInfo result = null;
		for (PictureInfo picture : pictures) {
			if (picture != null) {
				if (result == null) {
					result = picture;
				} else if (result.width < picture.width || result.height < picture.height) {
					result = picture;
				}
			}
		}
		return result;
	}

	// A picture is accepted when at least one side exceeds 464 pixels
	private boolean checkPictureDimentions(PictureInfo pictureInfo) {
		return pictureInfo.width > 464
				|| pictureInfo.height > 464;
	}

	/**
	 * The photo is cast to Bitmap. Any other type throws inside the try, so the method returns
	 * null. Size is the bitmap's in-memory byte count.
	 */
	private PictureInfo getPictureInfo(Object photo, int resource) {
		if (photo == null) {
			return null;
		}
		PictureInfo pictureInfo = null;
		Bitmap bitmap = null;
		try {
			bitmap = (Bitmap) photo;
			pictureInfo = getPictureInfo(bitmap.getWidth(), bitmap.getHeight(), bitmap.getByteCount(), resource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pictureInfo;
	}

	private PictureInfo getPictureInfo(String filePath, int resource) {
		if (filePath == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header for dimensions, without allocating pixels. BitmapFactory sets
		// outWidth and outHeight to -1 when decoding fails, so an unreadable file still yields an
		// info that loses to any decodable candidate.
		options.inJustDecodeBounds = true;
		PictureInfo result = null;
		try {
			BitmapFactory.decodeFile(filePath, options);
			File file = new File(filePath);
			result = getPictureInfo(options.outWidth, options.outHeight, file.length(), resource);
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}

	private PictureInfo getPictureInfo(int width, int height, long size, int resource) {
		PictureInfo info = new PictureInfo();
		info.source = resource;
		info.width = width;
		info.height = height;
		info.size = size;
		return info;
	}

	/**
	 * Candidate description used to compare sources. size is only logged, never compared.
	 */
	private class PictureInfo {
		public int width, height;
		public long size;
		public int source;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("PictureInfo: ");
			sb.append("Width: ").append(width);
			sb.append(", Height: ").append(height);
			sb.append(", Size: ").append(size);
			sb.append(", Source: ").append(source);
			return sb.toString();
		}
	}

}
