// Stand-in for the native exporter's error record (arvmedia.exporter.ExportError).
package com.melsatra.arvmedia.exporter;

/** A failure: a code, the part of the exporter that failed (domain) and a description. */
public class ExportError {
    private final int code;
    private final String domain;
    private final String description;

    public ExportError(int code, String domain, String description) {
        this.code = code;
        this.domain = domain;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return domain;
    }

    public String getDescription() {
        return description;
    }
}
