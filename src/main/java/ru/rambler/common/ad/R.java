package ru.rambler.common.ad;

public final class R {
    public static final class attr {
        public static final int layoutManager = 0x7f010031;
        public static final int spanCount = 0x7f010032;
        public static final int reverseLayout = 0x7f010033;
        public static final int stackFromEnd = 0x7f010034;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f08004b;
    }
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0e0011;
    }
    public static final class string {
        public static final int ads_other_apps = 0x7f070038;
    }
    public static final class styleable {
        public static final int[] RecyclerView = {
                android.R.attr.orientation, 0x7f010031, 0x7f010032,
                0x7f010033, 0x7f010034
        };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
    }
}
