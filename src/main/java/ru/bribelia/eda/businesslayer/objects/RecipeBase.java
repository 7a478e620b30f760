/*
 * Holds the recipe data shared by list and detail views: counts, timing, portions, links, the
 * user's rating and a publish date. The data is loaded from a cursor row or JSON and written back
 * as ContentValues under matching keys. The class also implements AdSupportingItem by holding a
 * FeedAdContent set from outside, which is neither parsed nor stored. equals builds on the base
 * class's equality and compares the recipe fields, and hashCode mixes the recipe fields together
 * with the ad payload. RecipeFlat and RecipeFull add author, tag and ingredient data on top.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectBase;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;
import ru.bribelia.eda.CommonConstants;
import ru.rambler.common.ad.list.AdSupportingItem;
import ru.rambler.common.ad.list.FeedAdContent;

public class RecipeBase extends ObjectBase implements AdSupportingItem {
    private static final long serialVersionUID = 3223012282274541472L;

    public int cookedCount;
    public Date datePublished;
    public boolean editorsChoice;
    public boolean needToBePrepared;
    public String note;
    public String photoUrl;
    public int portionsCount;
    public int portionsMin;
    public int recommendedCount;
    public int timeToCook;
    /**
     * Starts as NONE, so a recipe built with the no-arg constructor still has a rating. Both
     * loading constructors replace it.
     */
    public CommonConstants.RateType userLiked = CommonConstants.RateType.NONE;
    public String urlName;
    public String siteUrl;
    public static final int CLASS_ID = 1;
    /**
     * Attached after construction through setAdData; it is not read from a cursor or JSON and not
     * written to ContentValues.
     */
    private FeedAdContent adData;

    public RecipeBase() {
        super();
        classId = CLASS_ID;
    }

    /**
     * Columns are read only when the cursor has data. userLiked is stored as an int and turned
     * back into a RateType with valueOf.
     */
    public RecipeBase(final Cursor cursor) {
        super(cursor);

      CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
            cookedCount = ch.getIntField("cookedCount");
            // Read as a Unix date, matching the getTime() value that toContentValues writes to the
            // same column.
            datePublished = ch.getUnixDateField("datePublished");
            editorsChoice = ch.getBooleanField("editorsChoice");
            needToBePrepared = ch.getBooleanField("needToBePrepared");
            note = ch.getStringField("note");
            photoUrl = ch.getStringField("photoUrl");
            portionsCount = ch.getIntField("portionsCount");
            portionsMin = ch.getIntField("portionsMin");
            recommendedCount = ch.getIntField("recommendedCount");
            timeToCook = ch.getIntField("timeToCook");
            userLiked = CommonConstants.RateType.valueOf(ch.getIntField("userLiked"));
            urlName = ch.getStringField("urlName");
            siteUrl = ch.getStringField("siteUrl");
        }
    }

    public RecipeBase(final JSONObject json) throws JSONException {
        super(json);

        cookedCount = JsonHandler.getIntField(json, "cookedCount");
        datePublished = JsonHandler.getDateField(json, "datePublished");
        editorsChoice = JsonHandler.getBooleanField(json, "editorsChoice");
        needToBePrepared = JsonHandler.getBooleanField(json, "needToBePrepared");
        note = JsonHandler.getStringField(json, "note");
        photoUrl = JsonHandler.getStringField(json, "photoUrl");
        portionsCount = JsonHandler.getIntField(json, "portionsCount");
        portionsMin = JsonHandler.getIntField(json, "portionsMin");
        recommendedCount = JsonHandler.getIntField(json, "recommendedCount");
        timeToCook = JsonHandler.getIntField(json, "timeToCook");
        userLiked = CommonConstants.RateType.valueOf(JsonHandler.getIntField(json, "userLiked"));
        // When valueOf yields null for a number it does not map, the rating falls back to NONE, so
        // code after this constructor sees a RateType rather than null.
        if (userLiked == null) {
            userLiked = CommonConstants.RateType.NONE;
        }
        urlName = JsonHandler.getStringField(json, "urlName");
        siteUrl = JsonHandler.getStringField(json, "siteUrl");
    }

    /**
     * Replaces any previously attached payload; passing null clears it.
     */
    @Override
    public void setAdData(FeedAdContent adData) {
        this.adData = adData;
    }

    /**
     * Returns ad data; may return <code>null</code>.
     */
    @Override
    public FeedAdContent getAdData() {
        return adData;
    }

    /**
     * Requires the exact same runtime class, so a RecipeBase never equals a RecipeFlat holding the
     * same data. The base class's equality is checked before any recipe field.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final RecipeBase that = (RecipeBase) o;

        // Reference fields are compared null-aware, so two recipes that both lack a note still
        // count as equal on that field.
        return cookedCount == that.cookedCount
                && editorsChoice == that.editorsChoice
                && needToBePrepared == that.needToBePrepared
                && portionsCount == that.portionsCount
                && portionsMin == that.portionsMin
                && recommendedCount == that.recommendedCount
                && timeToCook == that.timeToCook
                && (datePublished != null ? datePublished.equals(that.datePublished) : that.datePublished == null)
                && (note != null ? note.equals(that.note) : that.note == null)
                && (photoUrl != null ? photoUrl.equals(that.photoUrl) : that.photoUrl == null)
                && userLiked == that.userLiked
                && (urlName != null ? urlName.equals(that.urlName) : that.urlName == null)
                && (siteUrl != null ? siteUrl.equals(that.siteUrl) : that.siteUrl == null);
    }

    /**
     * Combines the base hash with each field using the multiply-by-31 scheme, with null references
     * contributing 0 and booleans 1 or 0. adData is mixed in too, so attaching an ad changes the
     * hash.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + cookedCount;
        result = 31 * result + (datePublished != null ? datePublished.hashCode() : 0);
        result = 31 * result + (editorsChoice ? 1 : 0);
        result = 31 * result + (needToBePrepared ? 1 : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (photoUrl != null ? photoUrl.hashCode() : 0);
        result = 31 * result + portionsCount;
        result = 31 * result + portionsMin;
        result = 31 * result + recommendedCount;
        result = 31 * result + timeToCook;
        result = 31 * result + (userLiked != null ? userLiked.hashCode() : 0);
        result = 31 * result + (urlName != null ? urlName.hashCode() : 0);
        result = 31 * result + (siteUrl != null ? siteUrl.hashCode() : 0);
        result = 31 * result + (adData != null ? adData.hashCode() : 0);
        return result;
    }

    @Override
    public int getClassId() {
        return CLASS_ID;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();

        contentValues.put("cookedCount", cookedCount);
        // Stores null when datePublished is null, e.g. for a recipe whose data lacks the publish date.
        contentValues.put("datePublished", datePublished == null ? null : datePublished.getTime());
        contentValues.put("editorsChoice", editorsChoice);
        contentValues.put("needToBePrepared", needToBePrepared);
        contentValues.put("note", note);
        contentValues.put("photoUrl", photoUrl);
        contentValues.put("portionsCount", portionsCount);
        contentValues.put("portionsMin", portionsMin);
        contentValues.put("recommendedCount", recommendedCount);
        contentValues.put("timeToCook", timeToCook);
        // A null rating is written as NONE's number, so the column gets a numeric value instead of
        // null.
        contentValues.put("userLiked", userLiked == null ? CommonConstants.RateType.NONE.getValue() : userLiked.getValue());
        contentValues.put("urlName", urlName);
        contentValues.put("siteUrl", siteUrl);

        return contentValues;
    }

}
