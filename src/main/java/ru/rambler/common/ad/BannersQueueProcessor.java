/*
 * Holds one lazily created instance returned by getInstance; the class has no other fields or
 * operations.
 */
package ru.rambler.common.ad;

public class BannersQueueProcessor {
	
	private static BannersQueueProcessor bannersQueueProcessor = null;
	
	private BannersQueueProcessor() {}
	
	public static BannersQueueProcessor getInstance() {
		if (bannersQueueProcessor == null) {
			bannersQueueProcessor = new BannersQueueProcessor();
		}
		return bannersQueueProcessor;
	}
	
}
