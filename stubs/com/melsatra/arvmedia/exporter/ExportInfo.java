// Stand-in for the native exporter's output settings (arvmedia.exporter.ExportInfo).
package com.melsatra.arvmedia.exporter;

/** What the exporter writes: file, size, rate, source size and the overlays to apply. */
public class ExportInfo {
    private String url;
    private int bitrate;
    private int fps;
    private int width;
    private int height;
    private int srcWidth;
    private int srcHeight;
    private int encFormat;
    private int type;
    private boolean enableX264Decoder;
    private boolean enableX264Encoder;
    private String videoEncoderProfile;
    private String videoEncodeTune;
    private boolean dashBoard;
    private boolean spherical;
    private EdgeInsets edge;
    private boolean motionBlur;
    private Watermark watermark;
    private boolean tailClear;
    private int priorityFpsNum;
    private int priorityFpsDen;
    private boolean is3DLefRight;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getSrcWidth() {
        return srcWidth;
    }

    public void setSrcWidth(int srcWidth) {
        this.srcWidth = srcWidth;
    }

    public int getSrcHeight() {
        return srcHeight;
    }

    public void setSrcHeight(int srcHeight) {
        this.srcHeight = srcHeight;
    }

    public int getEncFormat() {
        return encFormat;
    }

    public void setEncFormat(int encFormat) {
        this.encFormat = encFormat;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnableX264Decoder() {
        return enableX264Decoder;
    }

    public void setEnableX264Decoder(boolean enableX264Decoder) {
        this.enableX264Decoder = enableX264Decoder;
    }

    public boolean isEnableX264Encoder() {
        return enableX264Encoder;
    }

    public void setEnableX264Encoder(boolean enableX264Encoder) {
        this.enableX264Encoder = enableX264Encoder;
    }

    public String getVideoEncoderProfile() {
        return videoEncoderProfile;
    }

    public void setVideoEncoderProfile(String videoEncoderProfile) {
        this.videoEncoderProfile = videoEncoderProfile;
    }

    public String getVideoEncodeTune() {
        return videoEncodeTune;
    }

    public void setVideoEncodeTune(String videoEncodeTune) {
        this.videoEncodeTune = videoEncodeTune;
    }

    public boolean isDashBoard() {
        return dashBoard;
    }

    public void setDashBoard(boolean dashBoard) {
        this.dashBoard = dashBoard;
    }

    public boolean isSpherical() {
        return spherical;
    }

    public void setSpherical(boolean spherical) {
        this.spherical = spherical;
    }

    public EdgeInsets getEdge() {
        return edge;
    }

    public void setEdge(EdgeInsets edge) {
        this.edge = edge;
    }

    public boolean isMotionBlur() {
        return motionBlur;
    }

    public void setMotionBlur(boolean motionBlur) {
        this.motionBlur = motionBlur;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }

    public boolean isTailClear() {
        return tailClear;
    }

    public void setTailClear(boolean tailClear) {
        this.tailClear = tailClear;
    }

    public int getPriorityFpsNum() {
        return priorityFpsNum;
    }

    public void setPriorityFpsNum(int priorityFpsNum) {
        this.priorityFpsNum = priorityFpsNum;
    }

    public int getPriorityFpsDen() {
        return priorityFpsDen;
    }

    public void setPriorityFpsDen(int priorityFpsDen) {
        this.priorityFpsDen = priorityFpsDen;
    }

    public boolean isIs3DLefRight() {
        return is3DLefRight;
    }

    public void setIs3DLefRight(boolean is3DLefRight) {
        this.is3DLefRight = is3DLefRight;
    }

    /** A rectangle of the output, in pixels. */
    public static class Rect {
        private int x;
        private int y;
        private int width;
        private int height;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    /** Margins around the rendered area, in pixels. */
    public static class EdgeInsets {
        private int left;
        private int top;
        private int right;
        private int bottom;
        private int convertType;

        public int getLeft() {
            return left;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getRight() {
            return right;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public int getBottom() {
            return bottom;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }

        public int getConvertType() {
            return convertType;
        }

        public void setConvertType(int convertType) {
            this.convertType = convertType;
        }
    }

    /** ARGB_8888 pixels mWaterWidth x mWaterHeight, drawn in mRect. */
    public static class Watermark {
        private byte[] mWaterMask;
        private Rect mRect;
        private int mWaterWidth;
        private int mWaterHeight;

        public byte[] getmWaterMask() {
            return mWaterMask;
        }

        public void setmWaterMask(byte[] mWaterMask) {
            this.mWaterMask = mWaterMask;
        }

        public Rect getmRect() {
            return mRect;
        }

        public void setmRect(Rect mRect) {
            this.mRect = mRect;
        }

        public int getmWaterWidth() {
            return mWaterWidth;
        }

        public void setmWaterWidth(int mWaterWidth) {
            this.mWaterWidth = mWaterWidth;
        }

        public int getmWaterHeight() {
            return mWaterHeight;
        }

        public void setmWaterHeight(int mWaterHeight) {
            this.mWaterHeight = mWaterHeight;
        }
    }
}
