package com.parse;

/** Reaches Parse's package-private parts for the tests. */
public class ParseTestHelper {

    /** Robolectric makes a new Application per test but keeps Parse's static state. */
    public static void reset() {
        Parse.destroy();
    }
}
