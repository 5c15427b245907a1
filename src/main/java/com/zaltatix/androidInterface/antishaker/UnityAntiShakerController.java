/*
 * Wraps a UnityGyroDecoder built from a Work and turns gyro application on at construction. It
 * forwards per-frame matrix requests and release to that decoder.
 */
package com.zaltatix.androidInterface.antishaker;

import com.zaltatix.androidInterface.data.Work;

public class UnityAntiShakerController {
    private UnityGyroDecoder mGyroDecoder ;

    public UnityAntiShakerController(Work work) {
        mGyroDecoder = new UnityGyroDecoder(work);
        mGyroDecoder.forceApply(true);
    }

    public float[] getUpdateMatrix(UnityModel model,long pts){
       return mGyroDecoder.getRSCMatrices(model,pts);
    }

    public void destroy() {
        if (null != mGyroDecoder) {
            mGyroDecoder.release();
        }
    }
}
