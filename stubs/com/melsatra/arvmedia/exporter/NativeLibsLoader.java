// Stand-in for the loader of the native exporter libraries (arvmedia.exporter.NativeLibsLoader).
// The exporter here is written in Java and in Robolectric shadows, so there is nothing to load.
package com.melsatra.arvmedia.exporter;

public class NativeLibsLoader {

    public static void load() {
    }
}
