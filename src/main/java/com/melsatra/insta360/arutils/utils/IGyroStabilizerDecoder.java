package com.melsatra.insta360.arutils.utils;

/**
 * getMatrix returns null whenever stabilization is off or no gyro data was loaded, so callers must
 * handle null.
 */
public interface IGyroStabilizerDecoder {
    /**
     * 输入方式：默认方式
     */
    int INPUT_TYPE_DEFAULT = 0;
    /**
     * 输入方式：批量输入
     */
    int INPUT_TYPE_BATCH = 1;
    /**
     * 输入方式：分段输入
     */
    int INPUT_TYPE_SEGMENT = 2;

    /**
     * 强制是否开启或关闭防抖
     *
     * @param apply 是否开启
     */
    void forceApply(boolean apply);

    /**
     * 文件是否被默认开启了陀螺仪数据
     *
     * @return 是否开启
     */
    boolean isDefaultApplyed();

    /**
     * 获得指定时刻的陀螺仪稳定矩阵
     *
     * @param ptsUs 指定时刻（微秒）
     * @return 陀螺仪矩阵
     */
    float[] getMatrix(long ptsUs, boolean isGetPreciseMatrix);

    /**
     * onInterruptInput is polled during both loading and input; returning true stops the work
     * early, keeping only the gyro data fed so far.
     */
    interface ISegmentInputProgressCallback {
        /**
         * 加载陀螺仪数据
         */
        int PROGRESS_TYPE_LOAD_GYRO = 0;
        /**
         * 输入陀螺仪数据进行计算
         */
        int PROGRESS_TYPE_INPUT_GYRO = 1;

        /**
         * 陀螺仪加载或输入进度变化回调
         *
         * @param curProgress   当前陀螺仪加载或输入进度
         * @param totalProgress 总进度
         * @param progressType  进度类型
         */
        void onProgressChanged(int curProgress, int totalProgress, int progressType);

        /**
         * 是否打断陀螺仪加载或输入
         *
         * @return 是否打断
         */
        boolean onInterruptInput();
    }
}
