/*
 * Shows the same rating dialog as VoteUtil but gates it on three conditions: at least ten counts,
 * a passed next-check time, and an available network. After check runs, the instance reports
 * voting as disabled until setChecked(false) clears the flag.
 */
package ru.bribelia.eda.utils;

import android.content.Context;
import android.text.format.DateUtils;

import ru.bribelia.android.global.tool.VoteTool;
import ru.bribelia.android.global.util.NetUtils;
import ru.bribelia.eda.R;

public class VoteWrapper extends VoteTool {

    /**
     * Set after check, so isVoteEnabled is false for the rest of this instance's life unless
     * setChecked resets it.
     */
    private boolean checked = false;
    private static final int MAX_COUNT = 10;

    public VoteWrapper(Context context) {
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
    public boolean isVoteEnabled() {
        return !checked && super.isVoteEnabled();
    }

    @Override
    public void check(Context activity) {
        // The parent's check runs before the flag is set, so that call still sees voting enabled.
        super.check(activity);
        checked = true;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    protected boolean isNeedShowDialog(Context context, int count) {
        long nextCheckTime = getPrefs().getNextCheckTime();
        // All three must hold. Because && short-circuits, the network is only queried once the
        // count and the time test pass.
        return count >= MAX_COUNT && System.currentTimeMillis() >= nextCheckTime && NetUtils.isNetworkAvailable(context);
    }

    @Override
    protected void onNeutralAnswerClicked() {
        // "Later" postpones by one day and resets the count to 0, so both 24 hours and 10 new
        // counts must pass.
        long nextCheckTime = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        getPrefs().setNextCheckTime(nextCheckTime);
        getPrefs().setCheckCount(0);
    }
}
