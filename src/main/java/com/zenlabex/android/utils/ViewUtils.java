/*
 * Geometry helpers that work in screen coordinates, plus width matching and detaching for views.
 * Bounds fall back to an unconstrained measure when a view has not been laid out.
 */
package com.zenlabex.android.utils;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ViewUtils {

    /**
     * The point is compared against each child's screen bounds, so it must be in screen
     * coordinates. The first child containing it wins, and -1 means none does.
     */
    public static int indexOfChildAt(ViewGroup viewGroup, Point offset) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);
            if (containsPoint(v, offset)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the origin's top-left corner minus the destination's, in pixels.
     */
    public static Point offsetBetween(View originView, View to) {
        Rect originBounds = getScreenBounds(originView);
        Rect destBounds = getScreenBounds(to);
        int xDiff = originBounds.left - destBounds.left;
        int yDiff = originBounds.top - destBounds.top;
        return new Point(xDiff, yDiff);
    }

    public static Rect getScreenBounds(View view) {
        int offset[] = new int[2];
        view.getLocationOnScreen(offset);
        int width = view.getWidth();
        int height = view.getHeight();
        // A view that has not been laid out yet reports zero. Measuring with spec 0 (unspecified)
        // supplies its natural size instead.
        if (width == 0 || height == 0) {
            view.measure(0, 0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        return new Rect(offset[0], offset[1], offset[0] + width, offset[1] + height);
    }

    /**
     * Measures every view first, then gives each one the largest measured width. Each view must
     * already have layout params.
     */
    public static void matchWidths(List <View> views) {
        int biggest = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            view.measure(0, 0);
            biggest = Math.max(biggest, view.getMeasuredWidth());
        }

        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            view.getLayoutParams().width = biggest;
            view.requestLayout();
        }
    }

    public static boolean containsPoint(View view, int x, int y) {
        Rect r = getScreenBounds(view);
        return r.contains(x, y);
    }

    public static boolean containsPoint(View view, Point offset) {
        return containsPoint(view, offset.x, offset.y);
    }

    /**
     * Does nothing when the parent is not a ViewGroup, including when there is no parent.
     */
    public static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
