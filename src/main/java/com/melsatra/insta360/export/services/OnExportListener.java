package com.melsatra.insta360.export.services;

/**
 * What happens to one export request. Each callback names the request's output file.
 */
public interface OnExportListener {
    void onProgress(String outputPath, int progress);

    void onFileSizeChanged(String incompleteFilePath, String outputPath, long fileSize);

    void onComplete(String outputPath);

    void onCancel(String outputPath);

    void onError(String outputPath, int errorCode);
}
