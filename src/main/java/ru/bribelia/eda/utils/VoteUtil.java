/*
 * Sets up the VoteTool rating dialog with the app's strings and decides when it may appear: only
 * once the count passed in reaches 30. Choosing "later" stores -60 as the count, so it must rise
 * by 90 before the dialog qualifies again.
 */
package ru.bribelia.eda.utils;

import android.content.Context;

import ru.bribelia.android.global.tool.VoteTool;
import ru.bribelia.eda.R;

public class VoteUtil extends VoteTool {

    /**
     * Values for user actions. Several actions share the value 4, so they cannot be told apart by
     * value, and VOTE_AUTHORIZE is 5 even though it is listed before the 4s.
     */
    public static final int VOTE_OPEN_RECIPE = 1;
    public static final int VOTE_ADD_TO_FAVOURITES = 2;
    public static final int VOTE_ADD_TO_SHOPPING_LIST = 3;
    public static final int VOTE_AUTHORIZE = 5;
    public static final int VOTE_RECALCULATE_PORTIONS = 4;
    public static final int VOTE_ADD_COMMENT = 4;
    public static final int VOTE_SHARE_RECIPE = 4;
    public static final int VOTE_SHARE_PHOTO = 4;
    public static final int VOTE_UPLOAD_PHOTO = 4;
    public static final int VOTE_RATE_RECIPE = 4;

    protected static final int VOTE_POINT = 30;
    protected static final int INTERVAL = 90;

    protected static final int CASE_PLAY = 0;
    protected static final int CASE_SAMSUNG = 1;
    protected static final int CASE_YANDEX = 2;

    public VoteUtil(Context context) {
        super(context,
                context.getString(R.string.url_vote_on_store),
                context.getString(R.string.url_vote_on_web),
                context.getString(R.string.vote_title),
                context.getString(R.string.vote_text),
                context.getString(R.string.caption_dialog_vote_btn_vote),
                context.getString(R.string.caption_dialog_vote_btn_later),
                context.getString(R.string.caption_dialog_vote_btn_cancel));
    }

    @Override
    protected boolean isNeedShowDialog(Context context, int count) {
        // Only the count decides here; the context is not consulted.
        return count >= VOTE_POINT;
    }

    @Override
    protected void onNeutralAnswerClicked() {
        // VOTE_POINT * -2 = -60, so reaching the threshold of 30 again needs 90 more counts.
        getPrefs().setCheckCount(VOTE_POINT * (-2));
    }
}
