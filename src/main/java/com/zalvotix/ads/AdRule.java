/*
 * Ad rule constants, each carrying a parameter string, are parceled as their ordinal and restored
 * by indexing values().
 */
package com.zalvotix.ads;

import android.os.Parcel;
import android.os.Parcelable;

public enum AdRule implements Parcelable {

	RULE_ENABLE_EXPAND("expand");

	private String mUrlParam;

	private AdRule(String urlParam) {
		this.mUrlParam = urlParam;
	}

	public String getParam() {
		return mUrlParam;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the ordinal is written, so reordering or inserting constants changes what an
		// already-parceled value reads back as.
		dest.writeInt(this.ordinal());
	}

	public static final Parcelable.Creator<AdRule> CREATOR = new Parcelable.Creator<AdRule>() {

		public AdRule createFromParcel(Parcel source) {
			return AdRule.values()[source.readInt()];
		}

		public AdRule[] newArray(int size) {
			return new AdRule[size];
		}
	};

}
