// Stand-in for the editor library's texture filter type (libarveditor), which the native editor
// calls for each rendered frame. It is the exporter's TextureFilter under the editor's name.
package com.melsatra.arveditor.filter;

public interface TextureFilter extends com.melsatra.arvmedia.exporter.TextureFilter {
}
