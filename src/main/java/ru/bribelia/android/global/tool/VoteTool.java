/*
 * Counts calls toward a one-time prompt asking the user to rate the app, and shows a three-button
 * dialog when a subclass decides the count is high enough. The count and the voted flag live in
 * the default shared preferences through the nested helper, and the voted flag is also cached in
 * isUserVoted when the object is built. Callers invoke check or incrementAndCheck. Once the user
 * picks the store button or the no button, or markAsVoted is called, isVoteEnabled turns false and
 * no further counting or dialogs happen.
 */
package ru.bribelia.android.global.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import ru.bribelia.android.global.util.ALog;

public abstract class VoteTool {
	public static final String TAG = "util.VoteTool";


	/**
	 * Dialog currently held by this object, or null; createDialog replaces it and dismissDialog
	 * clears it.
	 */
	private Dialog dialog;
	private final String mVoteTitle;
	private final String mVoteText;
	private final String mVoteStore;
	private final String mVoteWeb;

	private final String mBtnYes;

	private final String mBtnMaybe;

	private final String mBtnNo;

	/**
	 * Cached copy of the persisted voted flag, read once in the constructor and then written back
	 * through setVoted each time it changes.
	 */
	private boolean isUserVoted;
	private VotePreferencesHelper mVotePrefs;

	public VoteTool(Context context, String voteStore, String voteWeb, String voteTitle, String voteText, String btnYes, String btnMaybe, String btnNo) 
	{
		mVoteTitle = voteTitle;
		mVoteText  = voteText;
		mVoteStore = voteStore;
		mVoteWeb   = voteWeb;

		mBtnYes = btnYes;
		mBtnMaybe = btnMaybe;
		mBtnNo = btnNo;

		mVotePrefs = new VotePreferencesHelper(context);
		isUserVoted = mVotePrefs.isVoted(); 
	}
	
	public void check(Context context) {
		incrementAndCheck(context, 1);
	}

	/**
	 * Adds point to the stored count without saving it first. Example: stored count 4 and point 1
	 * give action 5; if isNeedShowDialog(context, 5) is false, 5 is saved, otherwise the dialog is
	 * shown and the stored count stays 4.
	 */
	public void incrementAndCheck(Context context, int point) {
		if (isVoteEnabled()) {
			final int action = getPrefs().getCheckCount() + point;
			if (isNeedShowDialog(context, action)) {
				showDialog(context);
			} else {
				getPrefs().setCheckCount(action);
			}
		}
	}

	public void markAsVoted() {
		isUserVoted = true;
		mVotePrefs.setVoted(true);
		dismissDialog();
	}

	/**
	 * An empty vote text disables prompting entirely, as does a recorded vote.
	 */
	public boolean isVoteEnabled() {
		return !isUserVoted && mVoteText.length() != 0;
	}

	protected VotePreferencesHelper getPrefs() {
		return mVotePrefs;
	}

	protected void showDialog(final Context context) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			// Buttons map as positive for mBtnYes, neutral for mBtnNo and negative for mBtnMaybe.
			// Only positive and neutral set the voted flag; negative hands off to
			// onNeutralAnswerClicked and then writes the flag back unchanged.
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: // store
						// The store URI is tried first; if starting that activity throws, the web
						// URI is opened instead, and if that also cannot be opened the error is
						// logged.
						if (mVoteStore.length() > 0) {
							try {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVoteStore)));
							} catch (Exception e) {
								try {
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVoteWeb)));
								} catch (Exception e2) {
									ALog.e(TAG, "Error: " + e2);
								}
							}
						} else if (mVoteWeb.length() > 0) {
							// With no store URI the web URI is opened directly; with neither set
							// nothing opens, but the vote is still recorded below.
							context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVoteWeb)));
						}
						// The vote is recorded whether or not any activity could be opened.
						isUserVoted = true;
						mVotePrefs.setVoted(isUserVoted);
						break;
					
					case DialogInterface.BUTTON_NEUTRAL: //no!
						isUserVoted = true;
						mVotePrefs.setVoted(isUserVoted);
						break;
	
					case DialogInterface.BUTTON_NEGATIVE: //maybe later
						onNeutralAnswerClicked();
						mVotePrefs.setVoted(isUserVoted);
						break;
	
					default:
						mVotePrefs.setVoted(isUserVoted);
						break;
				}
			}
		};
		createDialog(context, listener);
	}

	private void createDialog(Context context, DialogInterface.OnClickListener listener) {
		// A dialog already held is dismissed first, so this object keeps at most one.
		dismissDialog();
		dialog = new AlertDialog.Builder(context)
				.setTitle(mVoteTitle)
				.setMessage(mVoteText)
				.setPositiveButton(mBtnYes, listener)
				.setNeutralButton(mBtnNo, listener)
				.setNegativeButton(mBtnMaybe, listener)
				.create();
		dialog.show();
	}

	/**
	 * If dismiss throws, the error is logged and dialog keeps its old reference.
	 */
	private void dismissDialog() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
			ALog.e(TAG, "Error: " + e);
		}
	}

	/**
	 * Subclass rule deciding, from the would-be count, whether to prompt now; when it returns true
	 * the new count is not saved.
	 */
	protected abstract boolean isNeedShowDialog(Context context, int action);

	protected abstract void onNeutralAnswerClicked();

	/**
	 * Wraps the default shared preferences; every setter uses commit, so the write finishes before
	 * the setter returns.
	 */
	public static class VotePreferencesHelper {
		private static final String PREFERENCES_VOTE_CHECK_TIME = "vote.checkTime";
		private static final String PREFERENCES_VOTE_CHECK_COUNT = "vote.checkCount";
		private static final String PREFERENCES_VOTE_CHECK_NEEDED = "vote.needCheck";

		private final SharedPreferences mPreferences;

		VotePreferencesHelper(Context context) {
			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}

		/**
		 * Returns the stored check time, or 0 if none was saved.
		 */
		public long getNextCheckTime() {
			return getPrefs().getLong(PREFERENCES_VOTE_CHECK_TIME, 0);
		}

		public void setNextCheckTime(long time) {
			getPrefs().edit().putLong(PREFERENCES_VOTE_CHECK_TIME, time).commit();
		}

		public int getCheckCount() {
			return getPrefs().getInt(PREFERENCES_VOTE_CHECK_COUNT, 0);
		}

		public void setCheckCount(int count) {
			getPrefs().edit().putInt(PREFERENCES_VOTE_CHECK_COUNT, count).commit();
		}
		/**
		 * The stored key holds the inverse of the voted flag and defaults to true, so a fresh
		 * install reads as not voted.
		 */
		public boolean isVoted() {
			return !getPrefs().getBoolean(PREFERENCES_VOTE_CHECK_NEEDED, true);
		}

		public void setVoted(boolean isVoted) {
			getPrefs().edit().putBoolean(PREFERENCES_VOTE_CHECK_NEEDED, !isVoted).commit();
		}

		private SharedPreferences getPrefs() {
			return mPreferences;
		}
	}
}
