package com.melsatra.insta360.export2.render;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;

/**
 * A GPU filter chosen for an export, handed to each renderer the export builds.
 */
public class FilterParam {

    private final GPUImageFilter mFilter;

    private FilterParam(GPUImageFilter filter) {
        mFilter = filter;
    }

    public static FilterParam create(GPUImageFilter filter) {
        return new FilterParam(filter);
    }

    /** The filter, or null when none was given (callers then skip it). */
    public GPUImageFilter createFilter(Context context) {
        return mFilter;
    }
}
