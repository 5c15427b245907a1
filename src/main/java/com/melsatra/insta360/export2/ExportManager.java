package com.melsatra.insta360.export2;

/**
 * Video export (export2). Each RenderExportTask reports to a RenderExportCallback under the id
 * it was given.
 */
public class ExportManager {

    public interface RenderExportCallback {
        /** progress runs from 0 to 1. */
        void onProgressChange(int id, double progress);

        void onFileSizeChanged(int id, long size);

        void onError(int id, RenderExportError error);

        void onCanceled(int id);

        void onComplete(int id, String outputUrl);
    }
}
