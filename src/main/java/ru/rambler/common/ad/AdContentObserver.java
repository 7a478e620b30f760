/*
 * Callback pair through which a loader hands over ad data or reports that there is none.
 */
package ru.rambler.common.ad;

public interface AdContentObserver {

    void load(AdData data);
    void noData();
}
