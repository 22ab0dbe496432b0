package com.parse;

/** Lets tests reset Parse, which initializes once per JVM while Robolectric makes a new app per test. */
public class ParseTestAccess {

    public static void reset() {
        if (Parse.isInitialized()) {
            Parse.destroy();
        }
    }

    /**
     * Builds the command cache that Parse.initialize otherwise builds later on a background thread, while
     * this test's network permission is still granted: a cache built after it is cleared has no notifier.
     */
    public static void buildEventuallyQueue() {
        Parse.getEventuallyQueue();
    }
}
