// Stand-in for the native player (libarplayer). Only its library loader is called; there are
// no native libraries to load here.
package com.melsatra.arplayer;

public class ARPlayer {

    public static class NativeLibsLoader {
        public static void load() {
        }
    }
}
