package com.evlaria.vector.free01.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Invalidates the view on the next animation frame where the platform offers it (API 16), else
     * on the next pass of the UI thread. May be called from any thread.
     */
    public static void postInvalidateWithCompatibility(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.postInvalidateOnAnimation();
        } else {
            view.postInvalidate();
        }
    }

    /**
     * Sets outChildViewport to the part of the parent's viewport that the child covers, in the
     * child's coordinates. Empty when the viewport is null or misses the child. For example, a child
     * at (100,100)-(300,300) and a viewport (0,0)-(200,200) give (0,0)-(100,100).
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childBoundsInParent, Rect parentViewport,
                                                                        Rect outChildViewport) {
        if (parentViewport == null || !outChildViewport.setIntersect(childBoundsInParent, parentViewport)) {
            outChildViewport.setEmpty();
            return;
        }
        outChildViewport.offset(-childBoundsInParent.left, -childBoundsInParent.top);
    }
}
