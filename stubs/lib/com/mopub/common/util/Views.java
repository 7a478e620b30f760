// Stand-in for the MoPub SDK view helpers (not served).
package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;

public class Views {

    private Views() {
    }

    /** Detaches the view from its parent; a null view or one without parent is left alone. */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
