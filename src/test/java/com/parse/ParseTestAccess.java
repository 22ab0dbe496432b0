package com.parse;

/** Lets tests reset Parse, which initializes once per JVM while Robolectric makes a new app per test. */
public class ParseTestAccess {

    public static void reset() {
        if (Parse.isInitialized()) {
            Parse.destroy();
        }
    }
}
