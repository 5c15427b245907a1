// Stand-in for the native exporter library's Java base class (arvmedia.exporter.OneExport).
package com.melsatra.arvmedia.exporter;

/** An export job: start it, cancel it, read its progress (0..1), release it when done. */
public abstract class OneExport {

    public abstract void start();

    public abstract void cancel();

    public abstract void release();

    public abstract long getEstimateSize();

    public abstract double getProgress();
}
