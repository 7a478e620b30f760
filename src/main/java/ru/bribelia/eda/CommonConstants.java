/*
 * Defines shared enums and constants: six enums map integer codes to named values through a static
 * lookup that scans values() in declaration order and falls back to a default constant. Plain
 * static finals set photo compression and size settings, numeric object-class codes and recipe
 * state bit flags. Each lookup writes an unmatched code into its fallback constant's public field,
 * so that constant is mutable state shared across the whole process.
 */
package ru.bribelia.eda;

import android.graphics.Bitmap;

/**
 * Общие константы.
 */
public class CommonConstants {
 
    /**
     * valueOf matches on these numbers, not on ordinal(), so they must stay unique within the
     * enum; with a duplicate the first declared constant would always win.
     */
    public enum Sex {
        UNDEFINED     (0),
        MALE          (1),
        FEMALE        (2);
      
        public int value;
        Sex(int value) {
            this.value = value;
        }
      
        /**
         * Overloads the compiler-made valueOf(String) rather than replacing it; on a miss,
         * valueOf(7) returns UNDEFINED and leaves UNDEFINED.getValue() at 7 until another miss
         * overwrites it.
         */
        public static Sex valueOf(int value) {
            for (Sex item : Sex.values()) {
                if (value == item.value) {
                    return item;
                }
            }
            
            UNDEFINED.value = value;
            return UNDEFINED;
        }
      
        public int getValue() {
            return this.value;
        }
    }
    
    public enum SocialNetworks {
        /**
         * NONE carries 0 instead of a string resource id, and Android never assigns 0 to a
         * resource, so only the four networks have a caption to look up.
         */
        NONE          (0,   0                                     ),
        FACEBOOK      (1,   R.string.caption_user_network_facebook),
        TWITTER       (2,   R.string.caption_user_network_twitter ),
        VKONTAKTE     (3,   R.string.caption_user_network_vkontakte),
        GOOGLEPLUS    (4,   R.string.caption_user_network_googleplus);
      
        public long id;
        public int nameResId;
        SocialNetworks(long id, int nameResId) {
            this.id = id;
            this.nameResId = nameResId;
        }
      
        /**
         * Compares long ids; getById(9) returns NONE with its id set to 9 and nameResId still 0.
         */
        public static SocialNetworks getById(long id) {
            for (SocialNetworks item : SocialNetworks.values()) {
                if (id == item.id) {
                    return item;
                }
            }
            
            NONE.id = id;
            return NONE;
        }
    }

    public enum LinkType { 
        NONE          (0),
        COMMON        (1),
        FAVORITE      (2);  /* любимое */
      
        public int value;
        LinkType(int value) {
            this.value = value;
        }
      
        /**
         * Same scan as Sex.valueOf with NONE as the fallback, so valueOf(5) returns NONE now
         * carrying 5.
         */
        public static LinkType valueOf(int value) {
            for (LinkType item : LinkType.values()) {
                if (value == item.value) {
                    return item;
                }
            }
            
            NONE.value = value;
            return NONE;
        }
      
        public int getValue() {
            return this.value;
        }
    }
    
    public enum ActionLogType {
        NONE          (0),
        OBJECT        (1),  /* Действие с объектом */
        LINK          (2);  /* Действие с линком */

        public int value;
        ActionLogType(int value) {
            this.value = value;
        }

        public static ActionLogType valueOf(int value) {
            for (ActionLogType item : ActionLogType.values()) {
                if (value == item.value) {
                    return item;
                }
            }
            
            NONE.value = value;
            return NONE;
        }
      
        public int getValue() {
            return this.value;
        }
    }
      
    public enum ActionType {
        NONE          (0, ""),
        ADDED         (1, "added"),
        MODIFIED      (2, "measures"),
        DELETED       (3, "deleted");
      
        public int value;
        /**
         * This public field is separate from Enum.name(): ADDED.name is "added" while ADDED.name()
         * is "ADDED".
         */
        public String name;
        
        ActionType(int value, String name) {
            this.value = value;
            this.name = name;
        }
      
        public static ActionType valueOf(int value) {
            for (ActionType item : ActionType.values()) {
                if (value == item.value) {
                    return item;
                }
            }
            
            NONE.value = value;
            return NONE;
        }
      
        public int getValue() {
            return this.value;
        }
    }

    public enum RateType {
        NONE   (-1),  /* Не голосовал */
        CLEAR  (0),   /* Ничего */
        COOKED (1),   /* Пробовал */
        RECOMMEND(2); /* Рекомендую */

        public int value;
        RateType(int value) {
            this.value = value;
        }

        /**
         * A miss turns NONE's value from -1 into the requested code, so after valueOf(3)
         * NONE.getValue() is 3 until valueOf(-1) misses again and sets it back to -1.
         */
        public static RateType valueOf(int value) {
            for (RateType item : RateType.values()) {
                if (value == item.value) {
                    return item;
                }
            }
            
            NONE.value = value;
            return NONE;
        }
      
        public int getValue() {
            return this.value;
        }
    }
    
    // Конфигурация для фоток
    public final static boolean PHOTO_DO_RESIZE = false;
    public final static int PHOTO_MIN_DIMENTION = 464;
    public final static int PHOTO_RESIZE_DIMENTION = 2048;
    
    
    /**
     * 10485760 bytes is 10 × 1024 × 1024.
     */
    public final static int PHOTO_MAX_BYTE_SIZE = 10485760;
    public final static Bitmap.CompressFormat PHOTO_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    /**
     * Quality uses the 0–100 scale of Bitmap.compress, which JPEG applies and lossless PNG
     * ignores.
     */
    public final static int PHOTO_COMPRESS_QUALITY = 75;
    
    public final static String PHOTO_TEMP_NAME = "capture.jpg";
    public final static String PHOTO_TO_UPLOAD_NAME = "to_upload.jpg";
    
    // Константы объектов
    public final static int ID_CLASS_TAG        = -1; /* Тэг */
    /**
     * Tag, user and comment codes are negative while the others are positive, and the positive run
     * skips 6 to 9 and 11 to 13.
     */
    public final static int ID_CLASS_USER       = -2; /* Пользователь */
    public final static int ID_CLASS_COMMENT    = -3; /* Комментарий */
    public final static int ID_CLASS_RECIPE     = 1;  /* Рецепт */
    public final static int ID_CLASS_STEP       = 2;  /* Шаг рецепта */
    public final static int ID_CLASS_INGREDIENT = 3;  /* Ингредиент */
    public final static int ID_CLASS_MEASURE    = 4;  /* Единица измерения */
    public final static int ID_CLASS_PHOTO      = 5;  /* Фотография */
    public final static int ID_CLASS_INSTRUMENT = 10; /* Кухонный инструмент */
    public final static int ID_CLASS_MENU       = 14; /* Меню  */

    // Константы флагов состояния рецепта
    public final static int FLAG_RECIPE_ADDED       = 1 << 0;
    /**
     * Each flag is a separate bit, so one int holds any mix: FLAG_RECIPE_ADDED | FLAG_PHOTO_ADDED
     * is 1 + 4 = 5, and (state & FLAG_PHOTO_ADDED) != 0 tests one flag.
     */
    public final static int FLAG_RECIPE_RECOMMENDED = 1 << 1;
    public final static int FLAG_PHOTO_ADDED        = 1 << 2;
    public final static int FLAG_PHOTO_RECOMMENDED  = 1 << 3;

}
