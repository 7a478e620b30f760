/*
 * Plain serializable set of four integer edge values, all defaulting to 0.
 */
package com.zalvotix.ads;

import java.io.Serializable;

class VASTCompanionExtension implements Serializable {
	int left;
	int right;
	int top;
	int bottom;
}
