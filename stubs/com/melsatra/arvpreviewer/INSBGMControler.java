// Stand-in for the native previewer's background-music controller (libarvpreviewer); the
// previewer only takes it as a type.
package com.melsatra.arvpreviewer;

public class INSBGMControler {
}
