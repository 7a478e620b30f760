/*
 * Holds one entry of an app list, either a section header or an app, built from a JSON object or
 * read back from an object stream. COMPARATOR_ITEM_ORDER sorts entries by menu index and then by
 * number. writeExternal and readExternal must keep the same field order. The bitmap is not
 * written, so entries read from a stream come back with image null.
 */
package ru.rambler.common.ad.otherapps;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemData implements Externalizable {

    public static final String TAG = ItemData.class.getName();

    /**
     * Values stored in type; the JSON flag isHeader selects TYPE_HEADER.
     */
    public static final int TYPE_HEADER = 1, TYPE_APP = 0;

    /**
     * Entries with no menu index sort before entries that have one, and within each group number
     * breaks ties. A null entry counts as having no menu index and number Integer.MAX_VALUE, so it
     * goes last in that group. Example: A(menu null, number 5), B(menu 1, number 0) and C(menu 1,
     * number 2) sort as A, B, C.
     */
    public static final Comparator<ItemData> COMPARATOR_ITEM_ORDER = new Comparator<ItemData>() {
        @Override
        public int compare(ItemData lhs, ItemData rhs) {
            final boolean lhsIsNull = lhs == null;
            final boolean rhsIsNull = rhs == null;
            final Integer lMenu = lhsIsNull ? null : lhs.menuIndex;
            final Integer rMenu = rhsIsNull ? null : rhs.menuIndex;
            final Integer lNumber = lhsIsNull ? Integer.MAX_VALUE : lhs.number;
            final Integer rNumber = rhsIsNull ? Integer.MAX_VALUE : rhs.number;

            int compare;
            if (lMenu == null) {
                compare = rMenu == null ? lNumber.compareTo(rNumber) : -1;
            } else if (rMenu == null) {
                compare = 1;
            } else {
                compare = lMenu.compareTo(rMenu);
                if (compare == 0) {
                    compare = lNumber.compareTo(rNumber);
                }
            }
            return compare;
        };
    };

    /**
     * One of {@link #TYPE_HEADER}, {@link #TYPE_APP}
     */
    public int type = TYPE_APP;

    /**
     * App ID {"appId"}
     */
    public String appId;

    /**
     * In-list place number. Also defines order to display in {@link #COMPARATOR_ITEM_ORDER} {"number"}.
     */
    public int number;

    /**
     * App official name {"name"}
     */
    public String name;

    /**
     * URI of app icon image {"image"}.
     */
    public URI imageURI;

    /**
     * App URI to open {"link"}
     */
    public String clickURI;

    /**
     * App description {"description"}
     */
    public String description;

    /**
     * App image bitmap.
     */
    public Bitmap image;

    /**
     * Menu index to compare or null if menu undefined {"menuIndex"}.
     */
    public Integer menuIndex;

    /**
     * Public no-argument constructor that Externalizable deserialization needs.
     */
    public ItemData() {};

    public ItemData(ObjectInput in) throws IOException {
        readExternal(in);
    }

    public ItemData(JSONObject item) throws JSONException {
        // A missing or false isHeader gives TYPE_APP.
        type = item.optBoolean("isHeader") ? TYPE_HEADER : TYPE_APP;
        appId = (String) item.opt("appId");
        // A missing number becomes 0 and a missing menuIndex becomes null; a present value that
        // cannot be read as an int makes getInt throw JSONException.
        number = item.has("number") ? item.getInt("number") : 0;
        name = (String) item.opt("name");
        // A missing or malformed image field is logged and leaves imageURI null.
        imageURI = readURI(item, "image");
        clickURI = (String) item.opt("link");
        description = (String) item.opt("description");
        menuIndex = item.has("menuIndex") ? item.getInt("menuIndex") : null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Fields are read in exactly the order writeExternal writes them, and the type int comes
        // first, outside the try block.
        type = in.readInt();
        try {
            appId = (String) in.readObject();
            number = in.readInt();
            name = (String) in.readObject();
            imageURI = readURI(in);
            clickURI = (String) in.readObject();
            description = (String) in.readObject();
            menuIndex = (Integer) in.readObject();
        } catch (ClassNotFoundException e) {
            // When a class is not found, fields already read stay set and menuIndex becomes null;
            // image is never restored here.
            menuIndex = null;
        }
    }

    @Override
    public void writeExternal(ObjectOutput dest) throws IOException {
        dest.writeInt(type);
        dest.writeObject(appId);
        dest.writeInt(number);
        dest.writeObject(name);
        // The URI is written as its string form, or null, and readURI(ObjectInput) parses it back.
        dest.writeObject(imageURI == null ? null : imageURI.toString());
        dest.writeObject(clickURI);
        dest.writeObject(description);
        dest.writeObject(menuIndex);
    }

    /**
     * Returns null for a null or unparsable string instead of failing.
     */
    private URI readURI(ObjectInput in) throws IOException, ClassNotFoundException {
        try {
            final String encoded = (String) in.readObject();
            return encoded == null ? null : new URI(encoded);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * URI.create throws on a null or malformed value; every Throwable is caught and logged, so any
     * failure returns null.
     */
    public static URI readURI(JSONObject item, String fieldName) {
        try {
            String encoded = (String) item.opt(fieldName);
            return URI.create(encoded);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to read URI from field " + fieldName, e);
        }
        return null;
    }

    @Override
    public String toString() {
        return "ItemData{" +
                "type=" + type +
                ", appId='" + appId + '\'' +
                ", number=" + number +
                ", name='" + name + '\'' +
                ", imageURI=" + imageURI +
                ", clickURI='" + clickURI + '\'' +
                ", description='" + description + '\'' +
                ", menuIndex=" + menuIndex +
                '}';
    }
}
