package com.melsatra.insta360.export2;

import static org.junit.Assert.assertEquals;

import com.melsatra.arvmedia.exporter.ExportError;

import org.junit.Test;

public class RenderExportErrorTest {

    @Test
    public void carriesTheExporterCodeDomainAndDescription() {
        RenderExportError error = new RenderExportError(new ExportError(-3, "Muxer", "disk full"));
        assertEquals(-3, error.getErrorCode());
        assertEquals("Muxer", error.getErrorDomain());
        assertEquals("disk full", error.getErrorDesc());
    }

    @Test
    public void withoutAnExporterErrorTheCodeIsUnknown() {
        RenderExportError error = new RenderExportError(null);
        assertEquals(RenderExportError.ERROR_UNKNOWN, error.getErrorCode());
        assertEquals(RenderExportError.DOMAIN_UNKNOWN, error.getErrorDomain());
        assertEquals(RenderExportError.DOMAIN_UNKNOWN, new RenderExportError(new ExportError(1, null, null)).getErrorDomain());
    }
}
