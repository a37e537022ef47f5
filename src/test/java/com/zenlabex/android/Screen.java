package com.zenlabex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * A user's eyes and hand on a screen: texts are found where they are shown, a list is scrolled
 * down to a row that is below its visible part, and a tap goes to the button or the list row that
 * shows the text.
 */
public final class Screen {
    private Screen() {
    }

    /** Host.runUntil, telling what the screen shows when it times out. */
    public static void until(Activity activity, String what, BooleanSupplier condition) {
        try {
            Host.runUntil(what, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " on " + texts(activity));
        }
    }

    /** Waits until a view with the text is shown, paging the shown lists down to it as a user scrolls. */
    public static void waitFor(Activity activity, String text) {
        View screen = activity.getWindow().getDecorView();
        until(activity, "\"" + text + "\"", () -> find(screen, text) != null || scroll(screen));
    }

    /**
     * Scrolls each shown list that has rows a page down, or back to its top from its end (rows
     * may have come in above). Always false: the wait goes on with the rows it brings.
     */
    private static boolean scroll(View view) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            if (list.getChildCount() > 0 && !list.isLayoutRequested()) {
                if (list.canScrollList(1)) {
                    list.setSelection(list.getLastVisiblePosition());
                } else if (list.canScrollList(-1)) {
                    list.setSelection(0);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scroll(((ViewGroup) view).getChildAt(i));
        }
        return false;
    }

    /** The shown TextView with exactly this text, or null. */
    public static TextView find(View view, String text) {
        return (TextView) find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first shown view that matches. */
    public static View find(View view, Predicate<View> match) {
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a list or grid that shows the text, once it is shown. */
    public static View row(Activity activity, String text) {
        waitFor(activity, text);
        View row = find(activity.getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the shown view with the text: its button, else its row of a list or grid. */
    public static void tap(Activity activity, String text) {
        waitFor(activity, text);
        View v = find(activity.getWindow().getDecorView(), text);
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isClickable()) {
                assertTrue(text + " enabled", child.isEnabled());
                child.performClick();
                break;
            }
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
        }
    }

    /** The activity's name and the texts it shows, " | " between them. */
    public static String texts(Activity activity) {
        StringBuilder b = new StringBuilder(activity.getClass().getSimpleName());
        collect(activity.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View view, StringBuilder b) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            b.append(" | ").append(((TextView) view).getText());
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), b);
        }
    }
}
