// Stand-in for the native media previewer's play position, a type its Java side returns.
package com.melsatra.arvmedia.previewer;

public class PlayPosition {
}
