/*
 * Tests the recipe photo gallery (PhotoPagerActivity) and the upload path through PhotoAddActivity
 * to PhotoUploadService, running the real activities and service under Robolectric against
 * AppTest's server. The gallery tests open a recipe with openRecipe, tap its photo counter with
 * openGallery, and then drive likes, sharing, removal, recreation and the retry after an error.
 * The upload tests answer the screen's chooser with pick, submit, and then run the queued service
 * by hand with runUpload. The NotificationLog shadow keeps every posted notification so the title
 * sequence can be checked after the last post replaces the earlier ones. Before each test,
 * freshProcess resets that log and NotificationHelper's static NotificationManager.
 */
package ru.bribelia.eda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.app.EdaApplication;
import ru.bribelia.eda.app.EdaRegistry;
import ru.bribelia.eda.app.PhotoAddActivity;
import ru.bribelia.eda.app.PhotoPagerActivity;
import ru.bribelia.eda.app.fragments.RecipeTabFragment;
import ru.bribelia.eda.businesslayer.OnlinePhotoProvider;
import ru.bribelia.eda.businesslayer.objects.PhotoBase;
import ru.bribelia.eda.helper.NotificationHelper;
import ru.bribelia.eda.sevices.PhotoUploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recipe photo gallery and photo upload. */
@Config(shadows = PhotoGalleryTest.NotificationLog.class)
public class PhotoGalleryTest extends AppTest {

    /** Keeps every notification posted, so the upload's progress notification can be seen after the result replaced it. */
    @Implements(NotificationManager.class)
    public static class NotificationLog extends ShadowNotificationManager {
        /**
         * Static, so it lasts across tests until freshProcess clears it; a copy-on-write list lets
         * the service's posts and the test's reads run with no locking.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Records the notification first, then lets the base shadow store it so that
            // getAllNotifications and cancel still behave as usual.
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /**
     * The application of the current test, set before each one.
     */
    private Application app;

    @Before
    public void freshProcess() {
        // The log is static and would otherwise carry over the previous test's notifications.
        app = RuntimeEnvironment.getApplication();
        NotificationLog.posted.clear();
        // NotificationHelper keeps the first NotificationManager it gets for the life of the process;
        // Robolectric keeps statics across tests, so drop the previous test's one, as a new process would.
        ReflectionHelpers.setStaticField(NotificationHelper.class, "mNotificationManager", null);
    }

    @Test
    public void galleryLikesSharesOpensTheAuthorAndRemovesAnOwnPhoto() throws Exception {
        login("anna@example.com", "anna123");
        ActivityController<DashboardActivity> recipe = openRecipe(18); // photos 4 (Anna's) and 5 (Olga's)
        // Anna's photo is the first page; the gallery must show both photos before the checks go
        // on.
        PhotoPagerActivity pager = openGallery(recipe, 2);
        ViewPager pages = pager.findViewById(R.id.photo_pager);
        ImageView photo = pages.getChildAt(0).findViewById(R.id.photo_image);
        waitUntil(() -> photo.getDrawable() != null); // the data set's photo, from the resizer

        // Only on her own photo does Anna see the remove button, and the like button is disabled
        // there.
        assertTrue(pager.findViewById(R.id.photo_pager_remove).isShown());
        assertFalse(pager.findViewById(R.id.photo_pager_like).isEnabled()); // no like for an own photo

        // Idling the main looper lets the page-change handling update the buttons before they are
        // checked.
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pager.findViewById(R.id.photo_pager_remove).isShown());
        TextView like = pager.findViewById(R.id.photo_pager_like);
        like.performClick();
        // The like button turning this green is the UI sign that the like went through; after that
        // it is disabled.
        int liked = app.getResources().getColor(R.color.eda_button_green_enabled);
        waitUntil(() -> like.getCurrentTextColor() == liked);
        assertFalse(like.isEnabled());
        // The server's own list confirms the like: Olga's photo, second in the list, is liked with
        // a count of 1.
        PhotoBase olgas = photosOnServer(18).get(1);
        assertTrue(olgas.userLiked);
        assertEquals(1, olgas.likeCount);

        pager.findViewById(R.id.photo_pager_share).performClick();
        Intent share = shadowOf(pager).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the photo URL followed by its author's name, in exactly this format.
        assertEquals(olgas.url + " (автор: Olga Smirnova)", share.getStringExtra(Intent.EXTRA_TEXT));

        // pageOf finds the page by author name instead of assuming a child index; tapping the
        // author block opens that user's profile, user 3.
        pageOf(pages, "Olga Smirnova").findViewById(R.id.photo_author_block).performClick();
        Intent author = shadowOf(pager).getNextStartedActivity();
        assertEquals(3, author.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong("fragment.UserFragment_recipeId"));

        pages.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Removing asks for confirmation first; the positive button sends the removal, after which
        // the gallery and the server each hold 1 photo.
        pager.findViewById(R.id.photo_pager_remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_dialog_photo_remove), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> pages.getAdapter().getCount() == 1);
        assertEquals(1, photosOnServer(18).size());
    }

    @Test
    public void uploadedPhotoShowsInTheGalleryAfterItsNotificationsAndToast() throws Exception {
        login("anna@example.com", "anna123");
        ActivityController<DashboardActivity> recipe = openRecipe(1); // photos by Boris and Olga
        // The photos control on the recipe screen starts PhotoAddActivity, so the recipe is paused
        // as if covered by it.
        recipe.get().findViewById(R.id.recipe_controller_photos).performClick();
        recipe.pause();
        ActivityController<PhotoAddActivity> add = Robolectric.buildActivity(PhotoAddActivity.class,
                shadowOf(recipe.get()).getNextStartedActivity()).setup();
        // A 1000×750 image is accepted: the preview gets a drawable and the acquire button's
        // caption becomes "replace".
        pick(add.get(), image(1000, 750));
        assertNotNull(((ImageView) add.get().findViewById(R.id.photo_add_image)).getDrawable());
        assertEquals(app.getString(R.string.caption_photo_replace),
                ((TextView) add.get().findViewById(R.id.photo_add_acquire)).getText().toString());

        // Submitting hands the photo to the upload service and finishes the add screen.
        add.get().findViewById(R.id.photo_add_submit).performClick();
        assertTrue(add.get().isFinishing());
        // Tearing down the add screen and resuming the recipe puts the recipe screen back in the
        // foreground before the upload runs.
        add.pause().stop().destroy();
        recipe.resume();
        // The activities keep the registry of the first test run in this process in a static field;
        // the resumed recipe screen's foreground flag is set for this test's app here.
        ((EdaRegistry) EdaApplication.getRegistry()).setIsAppInForeground(true);
        File jpeg = runUpload();

        String complete = app.getString(R.string.title_notification_upload_photo_complete, "Tomato soup");
        // With the app in the foreground, the upload's result comes as a toast, and the JPEG it
        // sent is deleted.
        waitUntil(() -> complete.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(jpeg.exists());
        // The log must read: the upload title, then one or more progress titles, then the
        // completion title; for example, 4 posts give last = 3 and progress at indices 1 and 2.
        int last = NotificationLog.posted.size() - 1;
        assertEquals(app.getString(R.string.title_notification_upload_photo, "Tomato soup"), title(0));
        assertTrue(last >= 2);
        for (int i = 1; i < last; i++) {
            assertEquals(app.getString(R.string.title_notification_upload_photo_progress, "Tomato soup"), title(i));
        }
        assertEquals(complete, title(last));
        // the toast stands in for the notification, which the receiver cancels
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // The gallery reopened afterwards holds 3 photos, and Anna's new one is among the pages
        // from index 2.
        ViewPager pages = openGallery(recipe, 2).findViewById(R.id.photo_pager);
        waitUntil(() -> pages.getAdapter().getCount() == 3);
        pages.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pageOf(pages, "Anna Petrova"));
    }

    @Test
    public void failedUploadInTheBackgroundLeavesTheFailNotification() throws Exception {
        login("anna@example.com", "anna123");
        // This screen is opened straight from its intent for recipe 1, with no recipe screen
        // behind it.
        ActivityController<PhotoAddActivity> add = Robolectric.buildActivity(PhotoAddActivity.class,
                PhotoAddActivity.getPhotoAddIntent(app, 1, "Tomato soup")).setup();
        pick(add.get(), image(480, 300));
        add.get().findViewById(R.id.photo_add_submit).performClick();
        add.pause().stop().destroy(); // nothing of the app in the foreground
        server.stop();
        // The server is stopped before the service runs, so the upload fails.
        File jpeg = runUpload();

        // The temporary JPEG is removed even when the upload fails; idling then lets the
        // notification be posted.
        waitUntil(() -> !jpeg.exists());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the fail notification is left, and its title names the recipe.
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.title_notification_upload_photo_fail, "Tomato soup"),
                shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent(); // opens the recipe
        assertEquals(1, tap.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong(RecipeTabFragment.EXTRA_RECIPE_ID));
        // The latest toast is still the one from submitting; a failure while in the background
        // shows no toast of its own.
        assertEquals(app.getString(R.string.text_toast_photo_upload), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tooSmallImageIsRefusedAndBackAsksBeforeDiscardingThePhoto() throws Exception {
        ActivityController<PhotoAddActivity> add = Robolectric.buildActivity(PhotoAddActivity.class,
                PhotoAddActivity.getPhotoAddIntent(app, 1, "Tomato soup")).setup();
        // A 600×400 image is accepted and saved as the single temporary "_to_upload.jpg" file.
        pick(add.get(), image(600, 400));
        File kept = latestTempJpeg();
        add.get().findViewById(R.id.photo_add_acquire).performClick(); // replace it
        // A 464×464 image is refused with a toast, and the earlier photo and its file are kept.
        pick(add.get(), image(464, 464));
        assertEquals(app.getString(R.string.text_toast_photo_too_small), ShadowToast.getTextOfLatestToast());
        assertFalse(add.get().isFinishing()); // the earlier photo stays
        assertTrue(kept.exists());

        // Going back with a photo chosen asks first; confirming finishes the screen and deletes
        // the temporary file.
        add.get().onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_dialog_photo_add_cancel), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.get().isFinishing());
        assertFalse(kept.exists());

        // A second screen whose first pick is too small (300×200) finishes at once, since it has
        // no earlier photo to keep.
        ActivityController<PhotoAddActivity> second = Robolectric.buildActivity(PhotoAddActivity.class,
                PhotoAddActivity.getPhotoAddIntent(app, 1, "Tomato soup")).setup();
        pick(second.get(), image(300, 200));
        assertTrue(second.get().isFinishing()); // nothing to fall back on
    }

    @Test
    public void screenRecreatedWhileChoosingKeepsTheRecipeForTheUpload() throws Exception {
        ActivityController<PhotoAddActivity> add = Robolectric.buildActivity(PhotoAddActivity.class,
                PhotoAddActivity.getPhotoAddIntent(app, 1, "Tomato soup")).setup();
        // The screen opens its chooser during setup; keeping that intent lets the result be
        // delivered after recreation.
        Intent chooser = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        add.recreate(); // the system may drop the screen while the camera or gallery is open
        // The recreated screen must not open a second chooser.
        assertEquals(null, shadowOf(add.get()).getNextStartedActivityForResult()); // no second chooser
        shadowOf(add.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(600, 400))));
        add.get().findViewById(R.id.photo_add_submit).performClick();
        // The service intent still carries the recipe id and name from the first screen's intent,
        // which means they outlived recreation.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(1, upload.getLongExtra(PhotoUploadService.EXTRA_RECIPE_ID, 0));
        assertEquals("Tomato soup", upload.getStringExtra(PhotoUploadService.EXTRA_RECIPE_NAME));
    }

    @Test
    public void cameraPhotoTakenWhileTheScreenWasRecreatedIsUploaded() throws Exception {
        ActivityController<PhotoAddActivity> add = Robolectric.buildActivity(PhotoAddActivity.class,
                PhotoAddActivity.getPhotoAddIntent(app, 1, "Tomato soup")).setup();
        Intent chooser = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        // The chooser wraps the camera intent in EXTRA_INTENT; the camera's EXTRA_OUTPUT URI names
        // the file the photo is written to.
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File capture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        add.recreate();
        assertTrue(image(600, 400).renameTo(capture)); // the camera writes the full-size photo and returns no data
        // The result carries no data, so the recreated screen has to fall back on the capture path
        // it kept and still upload recipe 1.
        shadowOf(add.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        add.get().findViewById(R.id.photo_add_submit).performClick();
        assertEquals(1, shadowOf(app).getNextStartedService().getLongExtra(PhotoUploadService.EXTRA_RECIPE_ID, 0));
    }

    @Test
    public void galleryRecreatedKeepsTheShownPhoto() throws Exception {
        ActivityController<DashboardActivity> recipe = openRecipe(1);
        recipe.get().findViewById(R.id.recipe_photos_btn).performClick();
        ActivityController<PhotoPagerActivity> pager = Robolectric.buildActivity(PhotoPagerActivity.class,
                shadowOf(recipe.get()).getNextStartedActivity()).setup();
        // Both photos load before the second is selected; after recreation, and a fresh load of 2
        // photos, position 1 is still selected.
        waitUntil(() -> ((ViewPager) pager.get().findViewById(R.id.photo_pager)).getAdapter().getCount() == 2);
        ((ViewPager) pager.get().findViewById(R.id.photo_pager)).setCurrentItem(1);
        pager.recreate();
        ViewPager pages = pager.get().findViewById(R.id.photo_pager);
        waitUntil(() -> pages.getAdapter().getCount() == 2);
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void likeWhenLoggedOutAsksForLoginThenReopensTheGallery() throws Exception {
        PhotoPagerActivity pager = openGallery(openRecipe(1), 2);
        // Liking while logged out opens AuthorizationActivity for a result with request code
        // 10002, and nothing is sent to the server.
        pager.findViewById(R.id.photo_pager_like).performClick();
        ShadowActivity.IntentForResult login = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(10002, login.requestCode);
        assertEquals(2, photosOnServer(1).get(0).likeCount); // nothing sent

        // A successful login result makes the gallery finish and start a fresh PhotoPagerActivity.
        shadowOf(pager).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(pager.isFinishing());
        assertEquals(PhotoPagerActivity.class.getName(),
                shadowOf(pager).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void failedLoadShowsTheErrorStubAndRetryLoads() throws Exception {
        ActivityController<DashboardActivity> recipe = openRecipe(1);
        // With the server stopped before the gallery opens, its load fails and the stub shows the
        // photo-list error text.
        server.stop();
        recipe.get().findViewById(R.id.recipe_photos_btn).performClick();
        PhotoPagerActivity pager = Robolectric.buildActivity(PhotoPagerActivity.class,
                shadowOf(recipe.get()).getNextStartedActivity()).setup().get();
        TextView message = pager.findViewById(R.id.stub_message);
        String error = app.getString(R.string.text_stub_photo_list_load_data_error);
        waitUntil(() -> error.contentEquals(message.getText()));

        startServer(); // the server is back (on a new address the registry is pointed at)
        // The stub's retry button reloads, and once the server is back both photos appear.
        pager.findViewById(R.id.stub_submit).performClick();
        ViewPager pages = pager.findViewById(R.id.photo_pager);
        waitUntil(() -> pages.getAdapter().getCount() == 2);
    }

    // ---- helpers ----

    private ActivityController<DashboardActivity> openRecipe(long id) throws Exception {
        // Waits until the photos button exists and is shown, which is how the test knows the
        // recipe screen has loaded.
        ActivityController<DashboardActivity> recipe = Robolectric.buildActivity(DashboardActivity.class,
                DashboardActivity.getRecipeIntent(app, id, true)).setup();
        waitUntil(() -> recipe.get().findViewById(R.id.recipe_photos_btn) != null
                && recipe.get().findViewById(R.id.recipe_photos_btn).isShown());
        return recipe;
    }

    /** Taps the recipe's photo counter and opens the gallery it starts. */
    private PhotoPagerActivity openGallery(ActivityController<DashboardActivity> recipe, int photos) throws Exception {
        recipe.get().findViewById(R.id.recipe_photos_btn).performClick();
        PhotoPagerActivity pager = Robolectric.buildActivity(PhotoPagerActivity.class,
                shadowOf(recipe.get()).getNextStartedActivity()).setup().get();
        ViewPager pages = pager.findViewById(R.id.photo_pager);
        // Waits for at least the expected number of photos, then idles the main looper so the
        // pages and buttons are laid out.
        waitUntil(() -> pages.getAdapter().getCount() >= photos);
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    private static android.view.View pageOf(ViewPager pages, String author) {
        // Gives the first child whose author name matches, or null; callers then either assert
        // non-null or use it directly.
        for (int i = 0; i < pages.getChildCount(); i++) {
            TextView name = pages.getChildAt(i).findViewById(R.id.photo_author_name);
            if (author.contentEquals(name.getText())) {
                return pages.getChildAt(i);
            }
        }
        return null;
    }

    private static ObjectList<PhotoBase> photosOnServer(long recipeId) throws Exception {
        // Reads the server's current photo list through the provider, without any UI, to confirm
        // what changed on the server.
        return OnlinePhotoProvider.getInstance().getRecipePhotos(recipeId);
    }

    /** Answers the camera/gallery chooser the screen opened with a file picked from the gallery. */
    private static void pick(PhotoAddActivity add, File image) {
        // Takes the next activity the screen started for a result, which must be the chooser, and
        // answers it with the file's URI.
        Intent chooser = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Runs the upload service the submit started, as the system would; returns the JPEG it uploads. */
    private File runUpload() throws Exception {
        Intent upload;
        // Starting other services is possible too, so the loop skips them; if no upload service
        // was queued, the loop ends by dereferencing a null intent.
        do {
            upload = shadowOf(app).getNextStartedService(); // login also starts the sync service
        } while (!PhotoUploadService.class.getName().equals(upload.getComponent().getClassName()));
        File jpeg = new File(upload.getStringExtra(PhotoUploadService.EXTRA_FILE_PATH));
        try (FileInputStream in = new FileInputStream(jpeg)) {
            // Reads the first two bytes big-endian; 0xFFD8 is the JPEG start-of-image marker.
            assertEquals(0xffd8, in.read() << 8 | in.read()); // the JPEG the screen saved
        }
        // Creates the service and calls onStartCommand directly with flags 0 and start id 1, as
        // the system would.
        Robolectric.buildService(PhotoUploadService.class, upload).create().startCommand(0, 1);
        return jpeg;
    }

    private static String title(int i) {
        // Title of the i-th notification in the log, counting from 0 in posting order.
        return NotificationLog.posted.get(i).extras.getString(Notification.EXTRA_TITLE);
    }

    private static File latestTempJpeg() {
        // Exactly one temporary upload file must exist in the app's external temp folder.
        File[] files = new File(EdaApplication.externalTempPath).listFiles((dir, name) -> name.endsWith("_to_upload.jpg"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** A noisy JPEG, so the app's re-encoded copy is large enough for a progress event. */
    private static File image(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The fixed seed gives the same pixels on every run; OR-ing 0xff000000 keeps each pixel
        // opaque.
        Random random = new Random(1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        // Written at quality 90 to a new temp file in the cache directory, from which pick hands
        // over its URI.
        File file = File.createTempFile("picked", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
