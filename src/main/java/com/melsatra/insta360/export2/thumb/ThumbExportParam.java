/*
 * Holds the settings for one thumbnail export, read by ThumbExportFilter when it builds its
 * renderer, strategy and model. Values are collected through the nested Builder's chained setters,
 * and build copies each one into this object through the private constructor. There are four
 * filter setters and each one appends to a single ordered list, so the order of those calls
 * decides the order of the post-processing passes. check covers only the input and output urls.
 */
package com.melsatra.insta360.export2.thumb;

import android.text.TextUtils;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.sdk.render.controller.gyro.VideoAntiShakeController;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * 导出参数
 */
public class ThumbExportParam {

    /**
     * Every field is copied from the builder. preMatrix's field initializer is overwritten here,
     * and the filter list is the builder's own list object, not a copy.
     */
    private ThumbExportParam(Builder builder) {
        this.targetW = builder.targetW;
        this.targetH = builder.targetH;
        this.sourceWidth = builder.sourceWidth;
        this.sourceHeight = builder.sourceHeight;
        this.inputUrl = builder.inputUrl;
        this.outputUrl = builder.outputUrl;
        this.timeStamp = builder.timeStamp;
        this.useSeamless = builder.useSeamless;
        this.preMatrix = builder.preMatrix;
        this.fov = builder.fov;
        this.distance = builder.distance;
        this.initOrientation = builder.initOrientation;
        this.strategyType = builder.strategyType;
        this.isPanoOutPut = builder.isPanoOutPut;
        this.isPanaSource = builder.isPanaSource;
        this.offset = builder.offset;
        this.filterParams = builder.filterParams;
        this.needStitch = builder.needStitch;
        this.needGyro = builder.needGyro;
        this.gyroInputType = builder.gyroInputType;
        this.waterProofOptimize = builder.waterProofOptimize;
    }

    /**
     * Marker annotation with no elements; it tags the int fields and parameters that hold a
     * strategy constant.
     */
    public @interface StrategyType {

    }

    /**
     * 鱼眼，对应FishEyeStrategy
     */
    public static final int STRATEGY_FISH_EYE = 0;
    /**
     * 透视，对应BaseRenderEffectStrategy
     */
    public static final int STRATEGY_PERSPECTIVE = 1;

    /**
     * 慢动作，对应FishEyeStrategy
     */
    public static final int STRATEGY_SLOMO = 2;

    /**
     * LITTLE STAR（小星星），对应LittleStarStrategy
     */
    public static final int STRATEGY_LITTLE_START = 3;

    /**
     * MAGIC BALL（魔法球），对应MagicBallStrategy
     */
    public static final int STRATEGY_MAGIC_BALL = 4;


    private int targetW;
    private int targetH;
    private int sourceWidth;
    private int sourceHeight;
    private String[] inputUrl;
    private String outputUrl;
    private long timeStamp;
    private boolean useSeamless;
    /**
     * This default never survives construction, because the builder's value, null unless set,
     * replaces it.
     */
    private Matrix4 preMatrix = new Matrix4();
    private double fov;
    private double distance;
    /**
     * Null keeps the strategy's own default orientation.
     */
    private Quaternion initOrientation = null;
    @StrategyType
    private int strategyType;
    private boolean isPanoOutPut;
    private boolean isPanaSource;
    /**
     * A null or empty offset keeps the offset read from the source file.
     */
    private String offset;

    private List<FilterParam> filterParams;


    private boolean needStitch;
    private boolean needGyro;
    /**
     * Stored as given to the builder; the getter maps it before use.
     */
    private int gyroInputType;
    private boolean waterProofOptimize;

    public int getTargetW() {
        return targetW;
    }

    public int getTargetH() {
        return targetH;
    }

    public int getSourceWidth() {
        return sourceWidth;
    }

    public int getSourceHeight() {
        return sourceHeight;
    }

    public String[] getInputUrl() {
        return inputUrl;
    }

    public String getOutputUrl() {
        return outputUrl;
    }

    public boolean isPanoOutPut() {
        return isPanoOutPut;
    }

    public boolean isPanaSource() {
        return isPanaSource;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean useSeamless() {
        return useSeamless;
    }

    public Matrix4 getPreMatrix() {
        return preMatrix;
    }

    public double getFov() {
        return fov;
    }

    public double getDistance() {
        return distance;
    }

    public Quaternion getInitOrientation() {
        return initOrientation;
    }

    @StrategyType
    public int getStrategyType() {
        return strategyType;
    }

    public String getOffset() {
        return offset;
    }

    public List<FilterParam> getFilterParams() {
        return filterParams;
    }


    public boolean isNeedStitch() {
        return needStitch;
    }

    public boolean isNeedGyro() {
        return needGyro;
    }

    public int getGyroInputType() {
        // Maps the stored value: 1 becomes 2, and any other value becomes 0, so a builder value of
        // 0 or 3 both give 0.
        if (gyroInputType == 1) {
            return 2;
        }
        return 0;
    }

    public boolean isWaterProofOptimize() {
        return waterProofOptimize;
    }

    public boolean check() {
        // Returns true only with at least one input url and a non-empty output url; an empty
        // array, a null output or "" all fail, and sizes and strategy are not checked.
        if (inputUrl == null || inputUrl.length <= 0 || TextUtils.isEmpty(outputUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Unset fields keep Java defaults (0, false, null), except that stitching and gyro default to
     * on, waterproof optimisation defaults to off and the filter list starts empty.
     */
    public static final class Builder {
        private int targetW;
        private int targetH;
        private int sourceWidth;
        private int sourceHeight;
        private String[] inputUrl;
        private String outputUrl;
        private long timeStamp;
        private boolean useSeamless;
        private Matrix4 preMatrix;
        private double fov;
        private double distance;
        private Quaternion initOrientation;
        @StrategyType
        private int strategyType;
        private boolean isPanoOutPut;
        private boolean isPanaSource;
        private String offset;
        @VideoAntiShakeController.GyroInputType
        private int gyroInputType;


        private boolean needStitch = true;
        private boolean needGyro = true;
        private boolean waterProofOptimize = false;
        /**
         * If no filter setter is called, the renderer gets no extra passes.
         */
        private List<FilterParam> filterParams = new ArrayList<>();

        public Builder() {
        }

        public Builder setTargetW(int targetW) {
            this.targetW = targetW;
            return this;
        }

        public Builder setTargetH(int targetH) {
            this.targetH = targetH;
            return this;
        }

        public Builder setSourceWidth(int sourceWidth) {
            this.sourceWidth = sourceWidth;
            return this;
        }

        public Builder setSourceHeight(int sourceHeight) {
            this.sourceHeight = sourceHeight;
            return this;
        }

        public Builder setInputUrl(String[] inputUrl) {
            this.inputUrl = inputUrl;
            return this;
        }

        public Builder setOutputUrl(String outputUrl) {
            this.outputUrl = outputUrl;
            return this;
        }

        public Builder setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setUseSeamless(boolean useSeamless) {
            this.useSeamless = useSeamless;
            return this;
        }

        public Builder setPreMatrix(Matrix4 preMatrix) {
            this.preMatrix = preMatrix;
            return this;
        }

        public Builder setFov(double fov) {
            this.fov = fov;
            return this;
        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        public Builder setInitOrientation(Quaternion initOrientation) {
            this.initOrientation = initOrientation;
            return this;
        }

        public Builder setStrategyType(@StrategyType int strategyType) {
            this.strategyType = strategyType;
            return this;
        }

        public Builder setIsPanoOutPut(boolean isPanoOutPut) {
            this.isPanoOutPut = isPanoOutPut;
            return this;
        }

        public Builder setIsPanaSource(boolean isPanaSource) {
            this.isPanaSource = isPanaSource;
            return this;
        }

        /**
         * Appends instead of replacing, so calling it twice adds two passes.
         */
        public Builder setStyleFilter(GPUImageFilter gpuImageFilter) {
            FilterParam filterParam = FilterParam.create(gpuImageFilter);
            filterParams.add(filterParam);
            return this;
        }

        /**
         * Same append as setStyleFilter; the setter's name does not change how the filter is
         * handled.
         */
        public Builder setBeautyFilter(GPUImageFilter gpuImageFilter) {
            FilterParam filterParam = FilterParam.create(gpuImageFilter);
            filterParams.add(filterParam);
            return this;
        }

        public Builder setNeedStitch(boolean isNeedStitch) {
            this.needStitch = isNeedStitch;
            return this;
        }

        public Builder setNeedGyro(boolean isNeedGyro) {
            this.needGyro = isNeedGyro;
            return this;
        }

        /**
         * Same append as the other filter setters; its place in the chain follows the call order.
         */
        public Builder setWaterMarkFilter(GPUImageFilter gpuImageFilter) {
            FilterParam filterParam = FilterParam.create(gpuImageFilter);
            filterParams.add(filterParam);
            return this;
        }

        /**
         * Same append again; a LUT set after a watermark runs after it.
         */
        public Builder setLutFilter(GPUImageFilter gpuImageFilter) {
            FilterParam filterParam = FilterParam.create(gpuImageFilter);
            filterParams.add(filterParam);
            return this;
        }

        public Builder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        public Builder setGyroInputType(@VideoAntiShakeController.GyroInputType int gyroInputType) {
            this.gyroInputType = gyroInputType;
            return this;
        }

        public Builder setWaterProofOptimize(boolean waterProofOptimize) {
            this.waterProofOptimize = waterProofOptimize;
            return this;
        }

        /**
         * No validation happens here; call check on the result.
         */
        public ThumbExportParam build() {
            return new ThumbExportParam(this);
        }

    }
}
