/*
 * Serializable holder for one companion ad's attributes, filled field by field through
 * package-private setters and read back through matching getters; click-tracking URLs accumulate
 * in a list that exists only after the first one is added.
 */
package com.zalvotix.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class VASTCompanionAd implements Serializable {

	private String mCompId;
	/**
	 * Width and height stay 0 until set, since int fields default to zero.
	 */
	private int mWidth;
	private int mHeight;
	private String mAPIFramework;
	private String mAdSlotId;
	private String mURIStaticResource;
	private String mTypeStaticResource;
	private String mClickTracking;
	private String mClickTrackingId;
	private String mClickThrough;
	/**
	 * Defaults to false until setRequired is called.
	 */
	private boolean mRequired;
	private List<String> mListClickTracking;

	String getCompId() {
		return mCompId;
	}

	void setCompId(String pCompId) {
		this.mCompId = pCompId;
	}

	int getWidth() {
		return mWidth;
	}

	void setWidth(int pWidth) {
		this.mWidth = pWidth;
	}

	int getHeight() {
		return mHeight;
	}

	void setHeight(int pHeight) {
		this.mHeight = pHeight;
	}

	String getAPIFramework() {
		return mAPIFramework;
	}

	void setAPIFramework(String pAPIFramework) {
		this.mAPIFramework = pAPIFramework;
	}

	String getAdSlotId() {
		return mAdSlotId;
	}

	void setAdSlotId(String mAdSlotId) {
		this.mAdSlotId = mAdSlotId;
	}

	String getURIStaticResource() {
		return mURIStaticResource;
	}

	void setURIStaticResource(String pURIStaticResource) {
		this.mURIStaticResource = pURIStaticResource;
	}

	String getTypeStaticResource() {
		return mTypeStaticResource;
	}

	void setTypeStaticResource(String pTypeStaticResource) {
		this.mTypeStaticResource = pTypeStaticResource;
	}

	String getClickThrough() {
		return mClickThrough;
	}

	void setClickThrough(String pClickThrough) {
		this.mClickThrough = pClickThrough;
	}

	/**
	 * Returns null, not an empty list, until addClickTracking has run once, so callers must check
	 * for null.
	 */
	List<String> getListClickTracking() {
		return mListClickTracking;
	}

	/**
	 * Creates the list on first use, then appends; duplicate and null entries are kept as given.
	 */
	void addClickTracking(String pClickTracking) {
		if (mListClickTracking == null) {
			mListClickTracking = new ArrayList<String>();
		}
		mListClickTracking.add(pClickTracking);
	}

	void setRequired(boolean pRequired) {
		this.mRequired = pRequired;
	}

	boolean getRequired() {
		return mRequired;
	}

}
