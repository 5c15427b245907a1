// Stand-in for the native exporter's state callback (arvmedia.exporter.OneExportCallback).
package com.melsatra.arvmedia.exporter;

/** what: 0 = error (error set), 1 = canceled, 2 = finished. */
public interface OneExportCallback {
    void onExportStateNotify(int what, ExportError error);
}
