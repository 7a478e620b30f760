/*
 * Holds the parameters of one banner: image, click and control URLs, full-screen size, auto-close
 * timeout with its text, colors, list placement and optional HTML. URL setters parse strings into
 * URI objects, so a malformed string throws URISyntaxException and leaves the previous value in
 * place; string getters return the URI text or null when unset. Whether an HTML fragment is stored
 * decides the format version and, together with the static image and load-control URIs, what
 * hasEnoughData reports.
 */
package ru.rambler.common.ad.adfox;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Class for storing data necessary to show adfox content inside application. No more than one
 * banner for each AdfoxData.
 */
public class AdFoxData {
    public static enum FormatVersion {V1, V2}
    private static final String TAG = "AdsData";
    private static final boolean LOCAL_LOGV = false;

    /**
     * A value of -1 marks the full-screen size as not yet set.
     */
    private int mFSBannerHeight = -1;
    private int mFSBannerWidth = -1;

    private URI mStaticBannerUri;
    private URI mAnimatedBannerUri;
    private URI mFlashBannerUri;

    private URI mExpStaticBannerUri;
    private URI mExpAnimatedBannerUri;
    private URI mExpFlashBannerUri;

    private URI mClickUri;
    private URI mCloseControlUri;

    private URI mExpandControlUri;
    private URI mLoadControlUri;

    /**
     * These are boxed, so they stay null until assigned.
     */
    public Map<String, String> extraParameters;
    public Integer listOffset;
    public Integer listRepeatInterval;

    /**
     * Additional static image URIs, keyed by int.
     */
    public SparseArray<URI> extraStaticImages = new SparseArray<URI>();

    private boolean mNoBanner;
    /**
     * A value of -1 means no timeout, since hasTimeout treats only positive values as set.
     */
    private int mTimeOut = -1;
    private String mTimerText =  "Banner will be closed in";
    /**
     * Defaults are -1, which is opaque white as an Android color int, for text, and 0, fully
     * transparent, for the background.
     */
    private int mTextColor = -1;
    private int mBkgColor = 0;

    private String mHtmlResource;

    public FormatVersion getFormatVersion() {
        // V2 whenever an HTML fragment has been stored, otherwise V1.
        return (mHtmlResource != null) ? FormatVersion.V2 : FormatVersion.V1;
    }

    public void setStaticBannerUrl(String imageUrl) throws URISyntaxException {
        mStaticBannerUri = new URI(imageUrl);
    }

    public String getStaticBannerUrl() {
        return (mStaticBannerUri != null) ? mStaticBannerUri.toString() : null;
    }

    public void setAnimatedBannerUrl(String imageUrl) throws URISyntaxException {
        mAnimatedBannerUri = new URI(imageUrl);
    }

    public String getAnimatedBannerUrl() {
        return (mAnimatedBannerUri != null) ? mAnimatedBannerUri.toString() : null;
    }

    public void setFlashBannerUrl(String imageUrl) throws URISyntaxException {
        mFlashBannerUri = new URI(imageUrl);
    }

    public String getFlashBannerUrl() {
        return (mFlashBannerUri != null) ? mFlashBannerUri.toString() : null;
    }

    public void setExpStaticBannerUrl(String imageUrl) throws URISyntaxException {
        mExpStaticBannerUri = new URI(imageUrl);
    }

    public String getExpStaticBannerUrl() {
        return (mExpStaticBannerUri != null) ? mExpStaticBannerUri.toString() : null;
    }

    public void setExpAnimatedBannerUrl(String imageUrl) throws URISyntaxException {
        mExpAnimatedBannerUri = new URI(imageUrl);
    }

    public String getExpAnimatedBannerUrl() {
        return (mExpAnimatedBannerUri != null) ? mExpAnimatedBannerUri.toString() : null;
    }

    public void setExpFlashBannerUrl(String imageUrl) throws URISyntaxException {
        mExpFlashBannerUri = new URI(imageUrl);
    }

    public String getExpFlashBannerUrl() {
        return (mExpFlashBannerUri != null)  ? mExpFlashBannerUri.toString() : null;
    }

    public void setClickUrl(String clickUrl) throws URISyntaxException {
        mClickUri = new URI(clickUrl);
    }

    public String getClickUrl() {
        return (mClickUri != null) ? mClickUri.toString() : null;
    }

    public boolean isClickUrlEmpty() {
        String url = getClickUrl();

        // True both for an unset click URI and for one parsed from an empty string, since new
        // URI("") is accepted and prints as empty.
        return (url == null) || (url.length() == 0);
    }

    public URI getClickUri() {
        return mClickUri;
    }

    public void setLoadControlUrl(String controlUrl) throws URISyntaxException {
        mLoadControlUri = new URI(controlUrl);
    }

    public String getLoadControlUrl() {
        return (mLoadControlUri != null) ? mLoadControlUri.toString() : null;
    }

    public URI getLoadControlUri() {
        return mLoadControlUri;
    }

    public void setExpandControlUrl(String controlUrl) throws URISyntaxException {
        mExpandControlUri = new URI(controlUrl);
    }

    public String getExpandControlUrl() {
        return (mExpandControlUri != null) ? mExpandControlUri.toString() : null;
    }

    public URI getExpandControlUri() {
        return mExpandControlUri;
    }

    public void setCloseControlUrl(String controlUrl) throws URISyntaxException {
        mCloseControlUri = new URI(controlUrl);
    }

    public String getCloseControlUrl() {
        return (mCloseControlUri != null) ? mCloseControlUri.toString() : null;
    }

    public URI getCloseControlUri() {
        return mCloseControlUri;
    }

    public boolean hasEnoughData() {
        // True with both the static image and load-control URIs, or with an HTML fragment alone.
        return ((mStaticBannerUri != null) && (mLoadControlUri != null)) || (mHtmlResource != null);
    }

    public void setNoBanner(boolean noBanner) {
        mNoBanner = noBanner;
    }

    public boolean isNoBanner() {
        return mNoBanner;
    }

    public boolean isExpandable() {
        // Needs both the expanded static image and the expand-control URI; the expanded animated
        // or flash variants alone do not count.
        return (mExpStaticBannerUri != null) && (mExpandControlUri != null);
    }

    public boolean hasTimeout() {
        return mTimeOut > 0;
    }

    public void setTimeout(int val){
        mTimeOut = val;
    }

    public void setTimeout(String val){
        // Throws NumberFormatException for non-numeric text; a parsed value of 0 or below leaves
        // hasTimeout false.
        mTimeOut = Integer.parseInt(val);
    }

    public int getTimeOut(){
        return mTimeOut;
    }

    public void setTimerText(String val){
        mTimerText = val;
    }

    public String getTimerText(){
        return mTimerText;
    }

    public void setBkgColor(String val){
        // Alpha is forced to fully opaque, so "#80FF0000" parses to 0x80FF0000 and is stored as
        // 0xFFFF0000; Color.parseColor throws IllegalArgumentException on unknown color strings.
        mBkgColor = 0xFF000000 | Color.parseColor(val);
        Log.v(TAG,"bkgColor:"+mBkgColor);
    }

    public int getBkgColor(){
        return mBkgColor;
    }

    public void setTextColor(String val){
        // The same opaque forcing as the background color applies.
        mTextColor = 0xFF000000 | Color.parseColor(val);
        Log.v(TAG,"textColor:"+mTextColor);
    }

    public int getTextColor(){
        return mTextColor;
    }

    public String getHtmlResource() {
        // Wraps the stored fragment, inserted as is, in minimal html and body tags.
        return "<html><body>"+mHtmlResource+"</body></html>";
    }

    public void setHtmlResource(String val) {
        mHtmlResource = val;
    }

    public void setFSBannerHeight(int val){
        mFSBannerHeight = val;

        Log.v(TAG,"mFSBannerHeight:"+mFSBannerHeight);
    }

    public int getFSBannerHeight(){
        return mFSBannerHeight;
    }

    public void setFSBannerWidth(int val){
        mFSBannerWidth = val;

        Log.v(TAG,"mFSBannerWidth:"+mFSBannerWidth);
    }

    public int getFSBannerWidth(){
        return mFSBannerWidth;
    }

    public URI getStaticBannerUri() {
        return mStaticBannerUri;
    }

    public URI getExpStaticBannerUri() {
        return mExpStaticBannerUri;
    }

}
