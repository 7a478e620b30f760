/*
 * Pairs an ad payload with the index of the banner image that one list row shows.
 */
package ru.rambler.common.ad.list;

import ru.rambler.common.ad.AdData;

public class FeedAdContent {
    public final AdData adData;

    /**
     * Content index in banner images list
     */
    public final int adItemIndex;

    public FeedAdContent(AdData adData, int adItemIndex) {
        this.adData = adData;
        this.adItemIndex = adItemIndex;
    }
}
