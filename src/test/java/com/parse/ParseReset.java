package com.parse;

/** Parse may be initialised once per JVM; Robolectric makes a new Application for every test. */
public final class ParseReset {
    private ParseReset() {
    }

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
