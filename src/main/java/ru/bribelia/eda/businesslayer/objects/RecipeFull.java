/*
 * Extends a base recipe with its author, tags, ingredients, instruments, steps, videos, portion
 * options, comment and photo counts, and cookbook flag. The JSON constructor parses each nested
 * array into its flat object type. The cursor constructor reads only portions and the two counts,
 * leaving the author null and the lists empty. newInstance returns the shared RECIPE_FULL_EMPTY
 * object for a cursor with no rows, and toContentValues writes portions as a comma-joined string.
 */
package ru.bribelia.eda.businesslayer.objects;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bribelia.android.global.businesslayer.object.ObjectList;
import ru.bribelia.android.global.datalayer.handler.CursorHandler;
import ru.bribelia.android.global.datalayer.handler.JsonHandler;

public class RecipeFull extends RecipeBase {

    private static final long serialVersionUID = 4172660828344807945L;
    /**
     * newInstance hands out this same object for every empty cursor, so any change to its public
     * fields is visible to every caller that receives it.
     */
    public static final RecipeFull RECIPE_FULL_EMPTY = new RecipeFull();
    public UserFlat author;
    /**
     * Lists start empty rather than null, so a recipe missing these JSON keys, or loaded from a
     * cursor, can still be iterated without null checks.
     */
    public ObjectList<TagFlat> tags = new ObjectList<TagFlat>();
    public ObjectList<IngredientFlat> ingredients = new ObjectList<IngredientFlat>();
    public ObjectList<InstrumentFlat> instruments = new ObjectList<InstrumentFlat>();
    public ObjectList<StepFlat> steps = new ObjectList<StepFlat>();
    public ObjectList<VideoFlat> videos = new ObjectList<VideoFlat>();
    /**
     * Defaults to an empty array, so implodePortions produces an empty string when no portions
     * were loaded.
     */
    public int[] portions = new int[0];
    public int commentCount;
    public int photoCount;
    public boolean isInCookbook;

    public RecipeFull() {
    }

    /**
     * Only portions and the two counts come from the row. The author, all lists and isInCookbook
     * keep their defaults.
     */
    public RecipeFull(Cursor cursor) {
        super(cursor);

      CursorHandler ch = new CursorHandler(cursor);
        if (ch.existData) {
            portions = ch.getIntArrayField("portions");
            commentCount = ch.getIntField("commentCount");
            photoCount = ch.getIntField("photoCount");
        }
    }

    public RecipeFull(final JSONObject json) throws JSONException {
        super(json);

        JSONObject item;
        if (json.has("author")) {
            item = json.getJSONObject("author");
            author = new UserFlat(item);
        }

        if (json.has("tags")) {
            JSONArray array = json.getJSONArray("tags");
            // Each element must be a JSON object. Otherwise getJSONObject throws JSONException,
            // and construction of the whole recipe fails.
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                tags.add(new TagFlat(item));
            }
        }

        if (json.has("ingredients")) {
            JSONArray array = json.getJSONArray("ingredients");
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                // Passes the recipe's current id to each ingredient, so this loop relies on
                // super(json) having already filled id.
                ingredients.add(new IngredientFlat(item, id));
            }
        }

        if (json.has("instruments")) {
            JSONArray array = json.getJSONArray("instruments");
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                instruments.add(new InstrumentFlat(item));
            }
        }

        if (json.has("steps")) {
            JSONArray array = json.getJSONArray("steps");
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                steps.add(new StepFlat(item));
            }
        }

        if (json.has("videos")) {
            JSONArray array = json.getJSONArray("videos");
            for (int i = 0; i < array.length(); i++) {
                item = array.getJSONObject(i);
                videos.add(new VideoFlat(item));
            }
        }

        portions = JsonHandler.getIntArrayField(json, "portions");
        commentCount = JsonHandler.getIntField(json, "commentCount");
        photoCount = JsonHandler.getIntField(json, "photoCount");
        isInCookbook = JsonHandler.getBooleanField(json, "isInCookbook");
    }

    /**
     * Checks the row count before constructing: a cursor with 0 rows returns RECIPE_FULL_EMPTY,
     * while a cursor with rows builds a new object from it.
     */
    public static RecipeFull newInstance(Cursor cursor) {
        int count = cursor.getCount();
        return count == 0 ? RECIPE_FULL_EMPTY : new RecipeFull(cursor);
    }

    /**
     * Adds the counts, the cookbook flag and the nested lists to RecipeBase's comparison. Portions
     * are compared element by element with Arrays.equals, so {2,4} equals a separate {2,4} array.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final RecipeFull that = (RecipeFull) o;

        return commentCount==that.commentCount
                && photoCount == that.photoCount
                && isInCookbook == that.isInCookbook
                && (author != null ? author.equals(that.author) : that.author == null)
                && (tags != null ? tags.equals(that.tags) : that.tags == null)
                && (ingredients != null ? ingredients.equals(that.ingredients) : that.ingredients == null)
                && (instruments != null ? instruments.equals(that.instruments) : that.instruments == null)
                && (steps != null ? steps.equals(that.steps) : that.steps == null)
                && (videos != null ? videos.equals(that.videos) : that.videos == null)
                && Arrays.equals(portions, that.portions);
    }

    /**
     * Follows equals field by field and uses Arrays.hashCode for portions, so equal arrays give
     * equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (author != null ? author.hashCode() : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (ingredients != null ? ingredients.hashCode() : 0);
        result = 31 * result + (instruments != null ? instruments.hashCode() : 0);
        result = 31 * result + (steps != null ? steps.hashCode() : 0);
        result = 31 * result + (videos != null ? videos.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(portions);
        result = 31 * result + commentCount;
        result = 31 * result + photoCount;
        result = 31 * result + (isInCookbook ? 1 : 0);
        return result;
    }

    /**
     * Only the two counts and portions are added. The author, the nested lists and isInCookbook
     * are not written here.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = super.toContentValues();

        contentValues.put("commentCount", commentCount);
        contentValues.put("photoCount", photoCount);
        contentValues.put("portions", implodePortions());

        return contentValues;
    }

    /**
     * Joins portions with commas and no spaces, so {2, 4, 6} becomes "2,4,6" and an empty array
     * becomes an empty string. The result goes to the "portions" column that the cursor
     * constructor reads through getIntArrayField.
     */
    private String implodePortions() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < portions.length; i++) {
            sb.append(i == 0 ? "" : ",");
            sb.append(Integer.toString(portions[i]));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Shows only the id, two spaces and the ingredient list's text, for example "42  "
        // followed by that list.
        return this.id + "  " + this.ingredients.toString();
    }
}
