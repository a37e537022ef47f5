package com.zenlabex.android.debug.check;

/**
 * Assertions= checks of conditions the code relies on. Each one throws when its condition fails.
 */
public class Assertions {

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("assertTrue failed");
        }
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void assertFalse(boolean condition) {
        if (condition) {
            throw new AssertionError("assertFalse failed");
        }
    }

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new AssertionError("assertNotNull failed");
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
