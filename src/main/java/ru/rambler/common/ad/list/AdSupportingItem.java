/*
 * Lets a list item carry the ad slot content assigned to it.
 */
package ru.rambler.common.ad.list;

public interface AdSupportingItem {

    FeedAdContent getAdData();

    void setAdData(FeedAdContent adContent);
}
