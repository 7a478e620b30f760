/*
 * Loads six typefaces from the app's assets into static fields and hands them out by integer id.
 * initializeFontsHolder must run before get; until then every field is null and get returns null.
 * The ids are the values that EdaTextView reads from its layout attribute.
 */
package ru.bribelia.eda.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontsHolder {
    /**
     * get switches on these values, and layouts store them as plain integers, so renumbering them
     * changes the font that existing layouts receive.
     */
    public static final int SANS_REGULAR = 0;
    public static final int SANS_BOLD = 1;
    public static final int SERIF_REGULAR = 2;
    public static final int SERIF_BOLD = 3;
    public static final int ROBOTO_MEDIUM = 4;
    public static final int ROBOTO_REGULAR = 5;
    private static Typeface sansRegular;
    private static Typeface sansBold;
    private static Typeface serifRegular;
    private static Typeface serifBold;
    private static Typeface robotoMedium;
    private static Typeface robotoRegular;

    public static void initializeFontsHolder (Context ctx){
        initTypeface(ctx);
    }

    /**
     * All six faces are loaded in one pass. Calling it again replaces every field with newly
     * created Typeface objects.
     */
    private static void initTypeface (Context ctx){
        AssetManager asset = ctx.getAssets();

        robotoRegular = Typeface.createFromAsset(asset, "fonts/Roboto-Regular.ttf");
        robotoMedium = Typeface.createFromAsset(asset, "fonts/Roboto-Medium.ttf");
        sansRegular = Typeface.createFromAsset(asset, "fonts/PT_Sans/PT_Sans-Web-Regular.ttf");
        sansBold = Typeface.createFromAsset(asset, "fonts/PT_Sans/PT_Sans-Web-Bold.ttf");
        serifRegular = Typeface.createFromAsset(asset, "fonts/PT_Serif/PT_Serif-Web-Regular.ttf");
        serifBold = Typeface.createFromAsset(asset, "fonts/PT_Serif/PT_Serif-Web-Bold.ttf");
    }

    public static Typeface get (int font_id){
        Typeface ret;
        switch (font_id){
            case SANS_REGULAR: ret = sansRegular; break;
            case SANS_BOLD: ret = sansBold; break;
            case SERIF_REGULAR: ret = serifRegular; break;
            case SERIF_BOLD: ret = serifBold; break;
            case ROBOTO_MEDIUM: ret = robotoMedium; break;
            case ROBOTO_REGULAR: ret = robotoRegular; break;
            // Any id outside 0–5 falls back to PT Sans regular. For example, get(9) returns the
            // same face as get(SANS_REGULAR).
            default: ret = sansRegular; break;
        }
        return ret;
    }

}
