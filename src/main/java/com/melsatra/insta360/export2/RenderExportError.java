package com.melsatra.insta360.export2;

import com.melsatra.arvmedia.exporter.ExportError;

/**
 * An export failure as the export callback reports it: the exporter's code, the part of the
 * exporter that failed (domain) and its description. Without an exporter error the code is
 * ERROR_UNKNOWN.
 */
public class RenderExportError {

    public static final int ERROR_UNKNOWN = -1;
    public static final String DOMAIN_UNKNOWN = "unknown";

    private final int mErrorCode;
    private final String mErrorDomain;
    private final String mErrorDesc;

    public RenderExportError(ExportError error) {
        if (error == null) {
            mErrorCode = ERROR_UNKNOWN;
            mErrorDomain = DOMAIN_UNKNOWN;
            mErrorDesc = "no error from the exporter";
        } else {
            mErrorCode = error.getCode();
            mErrorDomain = error.getDomain() == null ? DOMAIN_UNKNOWN : error.getDomain();
            mErrorDesc = error.getDescription() == null ? "" : error.getDescription();
        }
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDomain() {
        return mErrorDomain;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }
}
