/*
 * Holds one ad's resource URIs, display settings and decoded images. The constructor fixes only
 * the request URI and an empty image URI list, and every other field is filled in after creation.
 */
package ru.rambler.common.ad;

import android.graphics.Bitmap;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class AdData {

    public final List<URI> imagesUri;
    public final URI requestURI;

    public URI expandedImageUri;
    public URI clickUri;
    public URI loadControlUri;
    public URI expandControlUri;
    public URI closeControlUri;
    /**
     * timeOut and textColor default to -1 and backgroundColor to 0 when no value is assigned.
     */
    public int timeOut = -1;
    public int textColor = -1;
    public int backgroundColor = 0;
    public String timerText = null;
    public int listOffset = 0;
    /**
     * A default of 10 matches the fallback the handler applies when the response gives no positive
     * repeat interval.
     */
    public int listRepeatInterval = 10;
    public boolean isInternal = true;

    public String specialSectionName;
    /**
     * Read as seconds when computing the next allowed request time; it stays 0 unless it is set
     * explicitly.
     */
    public int adShowInterval;
    public List<Bitmap> images;
    public List<URI> invalidImagesUri;

    // Some internal parameter for client application
    public Object extra;

    public AdData(URI requestURI) {
        this.requestURI = requestURI;
        this.imagesUri = new ArrayList<URI>();
    }

    /**
     * Both the expanded image and its control URI must be present, so one without the other counts
     * as not expandable.
     */
    public boolean isExpandable() {
        return expandedImageUri != null && expandControlUri != null;
    }

    /**
     * An empty string counts as no timer text, the same as null.
     */
    public boolean hasTimerText() {
        return timerText != null && timerText.length() > 0;
    }

    /**
     * images is not set by the constructor, so it must be assigned before this is called, and an
     * index outside the list throws.
     */
    public Bitmap getImage(int index) {
        return images.get(index);
    }

    public String toString() {
        return "AdData{" +
                "imagesUri=" + imagesUri +
                ", expandedImageUri=" + expandedImageUri +
                ", clickUri=" + clickUri +
                ", loadControlUri=" + loadControlUri +
                ", expandControlUri=" + expandControlUri +
                ", closeControlUri=" + closeControlUri +
                ", timeOut=" + timeOut +
                ", textColor=" + textColor +
                ", backgroundColor=" + backgroundColor +
                ", timerText='" + timerText + '\'' +
                ", listOffset='" + listOffset + '\'' +
                ", listRepeatInterval='" + listRepeatInterval + '\'' +
                ", isInternal='" + isInternal + '\'' +
                '}';
    }
}
