/*
 * Rule values, each paired with a fixed integer code from 0 to 2.
 */
package com.zalvotix.ads;

public enum AdRuleValue {

	ALLOW(0), DENY(1), ONLY(2);

	private int mValue;

	AdRuleValue(int value) {
		this.mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
