/*
 * Drives the recipe comment list, the reply thread and the rating screen through DashboardActivity
 * intents, against the test server from AppTest. The h2000dp qualifier gives a tall screen, so
 * every row is laid out as a child of the list; row() searches only laid-out children. Many tests
 * reopen a screen afterwards to check that a change was stored on the server and not only shown
 * locally. Sign-in goes through login from AppTest. Server failures are made by stopping the
 * server after the screen has loaded.
 */
package ru.bribelia.eda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.bribelia.eda.app.AuthorizationActivity;
import ru.bribelia.eda.app.DashboardActivity;
import ru.bribelia.eda.businesslayer.objects.CommentBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A recipe's comments, replies and its rating. */
@Config(qualifiers = "h2000dp")
public class CommentsTest extends AppTest {

    private static final String OWN = "Yes, pancetta is even more classic.";
    /**
     * DMITRYS is another user's comment. The tests reply to it, like it and claim it.
     */
    private static final String DMITRYS = "Is it fine to use pancetta?";

    @Test
    public void commentsAreWrittenLikedClaimedAndDeleted() throws Exception {
        // Posting, liking, claiming and removing all need a session, so sign-in comes first.
        login("anna@example.com", "anna123");
        DashboardActivity activity = openComments(5);
        ListView list = list(activity);

        TextView text = (TextView) activity.findViewById(R.id.reply_text);
        text.setText("Needs more salt");
        click(activity.findViewById(R.id.reply_submit));
        // Posting is asynchronous, so the test waits for the new row to appear instead of
        // asserting at once.
        waitUntil(() -> row(list, "Needs more salt") != null);

        click(row(list, DMITRYS).findViewById(R.id.item_comment_like_btn));
        waitUntil(() -> ((Checkable) row(list, DMITRYS).findViewById(R.id.item_comment_like_btn_icon)).isChecked());

        click(row(list, DMITRYS).findViewById(R.id.item_comment_claim_btn));
        // Claiming and removing both show a confirmation dialog, and confirm() presses its
        // positive button.
        confirm();
        waitUntil(() -> ((Checkable) row(list, DMITRYS).findViewById(R.id.item_comment_claim_btn_icon)).isChecked());

        click(row(list, OWN).findViewById(R.id.item_comment_remove_btn));
        confirm();
        waitUntil(() -> row(list, OWN) == null);

        // A fresh screen reloads from the server. It holds two comments, DMITRYS and the new one,
        // since OWN was removed. A like count of "1" and the checked icons show that the like and
        // the claim were stored.
        ListView again = list(openComments(5));
        assertEquals(2, again.getAdapter().getCount());
        assertNull(row(again, OWN));
        View dmitrys = row(again, DMITRYS);
        assertEquals("1", ((TextView) dmitrys.findViewById(R.id.item_comment_likes)).getText().toString());
        assertTrue(((Checkable) dmitrys.findViewById(R.id.item_comment_like_btn_icon)).isChecked());
        assertTrue(((Checkable) dmitrys.findViewById(R.id.item_comment_claim_btn_icon)).isChecked());
        assertTrue(row(again, "Needs more salt") != null);
    }

    @Test
    public void replyIsPostedAndShowsWhenTheListReloads() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity activity = openComments(5);
        ListView list = list(activity);
        // The reply button starts the reply thread for a result, so the list can reload once the
        // reply is posted.
        click(row(list, DMITRYS).findViewById(R.id.item_comment_reply_btn));

        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        // The thread screen is built from the captured intent. At first it shows only the parent
        // comment, which is why its count is 1.
        DashboardActivity reply = Robolectric.buildActivity(DashboardActivity.class, forResult.intent).setup().get();
        ListView thread = list(reply);
        assertEquals(1, thread.getAdapter().getCount());
        ((TextView) reply.findViewById(R.id.reply_text)).setText("Guanciale is better");
        click(reply.findViewById(R.id.reply_submit));
        waitUntil(() -> row(thread, "Guanciale is better") != null);
        // Item 1 is the reply, placed after the parent at item 0.
        assertEquals("Guanciale is better", ((CommentBase) thread.getAdapter().getItem(1)).text);
        // A successful post sets RESULT_OK on the thread screen.
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());

        // Delivering that result to the list screen makes it reload and show the reply.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        waitUntil(() -> row(list, "Guanciale is better") != null);
        ListView again = list(openComments(5));
        // In a fresh list the reply sits at item 2, with the string parent id "4" that the server
        // gives DMITRYS.
        assertEquals("4", ((CommentBase) again.getAdapter().getItem(2)).parentId);
        assertEquals("Guanciale is better", ((CommentBase) again.getAdapter().getItem(2)).text);
    }

    @Test
    public void rateWidgetSendsTheRateAndTheRatingChanges() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity rate = openRate(1).get();
        // These are the rating screen's starting numbers: 67%, 2 likes and 2 users in the grid.
        assertEquals("67%", text(rate, R.id.rate_rating));
        assertEquals("2", text(rate, R.id.rate_likes));
        assertEquals(2, ((GridView) rate.findViewById(R.id.rate_grid)).getAdapter().getCount());

        // Dragging to fraction 1, the right end of the track, sends a rate. The rating then moves
        // to 75% and the likes to 3.
        drag(rate.findViewById(R.id.rate_seek_bar), 1);
        waitUntil(() -> "75%".equals(text(rate, R.id.rate_rating)));
        assertEquals("3", text(rate, R.id.rate_likes));

        DashboardActivity again = openRate(1).get();
        assertEquals("75%", text(again, R.id.rate_rating));
        // The reopened screen shows the stored values, and its caption is the "recommend" one.
        assertEquals(again.getString(R.string.caption_rating_widget_value_recommend), text(again, R.id.rate_widget_value));
        GridView users = (GridView) again.findViewById(R.id.rate_grid);
        // The users grid fills asynchronously, so the test waits for its third entry.
        waitUntil(() -> users.getAdapter().getCount() == 3);
        // Tapping the first user opens a profile, and the id 2 is read back under the key
        // "fragment.UserFragment_recipeId" as it stands.
        users.performItemClick(users.getChildAt(0), 0, users.getItemIdAtPosition(0));
        Intent profile = shadowOf(again).getNextStartedActivity();
        assertEquals(2, profile.getBundleExtra(DashboardActivity.EXTRA_FRAGMENT_ARGUMENTS).getLong("fragment.UserFragment_recipeId"));
    }

    @Test
    public void loggedOutActionsAskForLoginAndEmptyTextIsNotSent() throws Exception {
        // No login is done here, so the screen is used without a session.
        ActivityController<DashboardActivity> controller = start(5);
        DashboardActivity activity = controller.get();
        ListView list = list(activity);
        waitUntil(() -> row(list, OWN) != null);
        // Without a session the remove button on OWN is not shown.
        assertFalse(row(list, OWN).findViewById(R.id.item_comment_remove_btn).isShown());

        TextView text = (TextView) activity.findViewById(R.id.reply_text);
        View submit = activity.findViewById(R.id.reply_submit);
        // Submit stays disabled for empty text and for whitespace-only text.
        assertFalse(submit.isEnabled());
        text.setText("   ");
        assertFalse(submit.isEnabled());
        text.setText("Tasty");
        // With non-blank text but no session, submit opens AuthorizationActivity instead of
        // posting.
        click(submit);
        assertEquals(AuthorizationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The reply button also asks for sign-in, this time for a result.
        click(row(list, DMITRYS).findViewById(R.id.item_comment_reply_btn));
        ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), auth.intent.getComponent().getClassName());
        // The screen is paused and stopped, the user signs in, and then the result arrives between
        // restart and resume. This follows the lifecycle of returning from the sign-in screen.
        // Afterwards the remove button on OWN shows.
        controller.pause().stop();
        login("anna@example.com", "anna123");
        controller.restart();
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK, null);
        controller.resume();
        waitUntil(() -> row(list, OWN) != null && row(list, OWN).findViewById(R.id.item_comment_remove_btn).isShown());
    }

    @Test
    public void failedLoadsAndActionsSaySo() throws Exception {
        login("anna@example.com", "anna123");
        DashboardActivity activity = openComments(5);
        ListView list = list(activity);
        // The list has already loaded, so only the actions that follow meet a stopped server.
        server.stop();

        click(row(list, DMITRYS).findViewById(R.id.item_comment_like_btn));
        waitUntil(() -> activity.getString(R.string.text_toast_comment_like_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After a failed like, the icon stays unchecked.
        assertFalse(((Checkable) row(list, DMITRYS).findViewById(R.id.item_comment_like_btn_icon)).isChecked());
        ((TextView) activity.findViewById(R.id.reply_text)).setText("Tasty");
        click(activity.findViewById(R.id.reply_submit));
        waitUntil(() -> activity.getString(R.string.text_toast_comment_add_fail).equals(ShadowToast.getTextOfLatestToast()));

        // A new screen whose first load fails shows the stub view, with a retry button and the
        // default error message.
        DashboardActivity failed = start(5).get();
        waitUntil(() -> failed.findViewById(R.id.stub_submit).isShown());
        assertEquals(failed.getString(R.string.global_stub_message_error_default), text(failed, R.id.stub_message));
    }

    @Test
    public void ratingAsksALoggedOutUserToLogInAndAFailedRateSaysSo() throws Exception {
        ActivityController<DashboardActivity> controller = openRate(1);
        DashboardActivity anonymous = controller.get();
        // Without a session, the drag sends nothing: it shows a toast and starts sign-in for a
        // result.
        drag(anonymous.findViewById(R.id.rate_seek_bar), 1);
        assertEquals(anonymous.getString(R.string.text_toast_rate_need_authorization), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult signIn = shadowOf(anonymous).getNextStartedActivityForResult();
        assertEquals(AuthorizationActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // Signed in, the screen shows the server's state, and the same choice is now sent.
        controller.pause();
        login("anna@example.com", "anna123");
        // Sign-in happens while the screen is paused, and the result arrives before resume, as on
        // a real return from the sign-in screen.
        shadowOf(anonymous).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        controller.resume();
        // After sign-in the widget reloads the server's state and shows the "clear" caption before
        // the same drag is sent again.
        waitUntil(() -> anonymous.getString(R.string.caption_rating_widget_value_clear_female).equals(text(anonymous, R.id.rate_widget_value)));
        drag(anonymous.findViewById(R.id.rate_seek_bar), 1);
        waitUntil(() -> "75%".equals(text(anonymous, R.id.rate_rating)));

        DashboardActivity rate = openRate(1).get();
        // The server stops after the screen has loaded, so only the rate request fails.
        server.stop();
        drag(rate.findViewById(R.id.rate_seek_bar), 1);
        waitUntil(() -> rate.getString(R.string.text_toast_rate_fail).equals(ShadowToast.getTextOfLatestToast()));
        // A failed rate leaves the shown rating at its stored value.
        assertEquals("75%", text(rate, R.id.rate_rating));
    }

    /** Drags the rate widget's thumb to the given fraction of its track and lets it go. */
    private static void drag(View bar, float fraction) {
        // x is the left padding plus fraction times the track width, where the track width is the
        // width minus both paddings. For example, a width of 200 with paddings of 10 and fraction
        // 1 gives x = 10 + 1 × 180 = 190, the right end of the track.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // A down event and an up event at the same point, 10 ms apart, with no move in between,
        // make a tap on that spot of the track.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The rating screen as the recipe page opens it. */
    private static ActivityController<DashboardActivity> openRate(long recipeId) throws Exception {
        // The third argument, true, is passed to getRecipeIntent as it stands.
        Intent intent = DashboardActivity.getRecipeIntent(RuntimeEnvironment.getApplication(), recipeId, true);
        DashboardActivity recipe = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The rating button shows only after the recipe loads. Tapping it starts the rating
        // screen, which is then built from the next started intent.
        waitUntil(() -> recipe.findViewById(R.id.recipe_rating_btn) != null && recipe.findViewById(R.id.recipe_rating_btn).isShown());
        click(recipe.findViewById(R.id.recipe_rating_btn));
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(recipe).getNextStartedActivity()).setup();
        DashboardActivity rate = controller.get();
        // The screen counts as ready once the rating text is non-empty and the grid has an
        // adapter. The controller is returned so callers can drive the screen's lifecycle.
        waitUntil(() -> text(rate, R.id.rate_rating).length() > 0 && ((GridView) rate.findViewById(R.id.rate_grid)).getAdapter() != null);
        return controller;
    }

    private static ActivityController<DashboardActivity> start(long recipeId) {
        // The list is for the given recipe id, with the title "Recipe " plus that id. The argument
        // 1 is passed as it stands.
        Intent intent = DashboardActivity.getCommentListIntent(RuntimeEnvironment.getApplication(), 1, recipeId, "Recipe " + recipeId);
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup();
    }

    private static DashboardActivity openComments(long recipeId) throws Exception {
        DashboardActivity activity = start(recipeId).get();
        ListView list = list(activity);
        // The test waits until the first child has a comment text view, that is, until real
        // comment rows are laid out.
        waitUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.item_comment_text) != null);
        return activity;
    }

    private static ListView list(DashboardActivity activity) {
        return (ListView) activity.findViewById(R.id.global_list);
    }

    /** The shown row whose comment text is the given one, or null. */
    private static View row(ListView list, String comment) {
        // Only laid-out children are searched, so a row scrolled off screen reads as null. Rows
        // without a comment text view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.item_comment_text);
            if (text != null && comment.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A tap: only an enabled view takes it. */
    private static void click(View view) {
        // Asserting that the view is shown and enabled makes a click on a hidden or disabled
        // control fail the test. performClick alone would not check this.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /**
     * This acts on the latest dialog only, so it must follow the action that opened the dialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
