package com.melsatra.arveditor.strategy;

public class StrategyExport extends Strategy {

    /**
     * Background music laid over the exported media items.
     */
    public static class BGM {
        public String fileUrl;
        public double volume = 1.0;
    }

    /**
     * One clip of the export: startTime..endTime (ms) of fileUrl[0].
     */
    public static class MediaItem extends com.melsatra.arvmedia.MediaItem {
    }

    public StrategyExport() {
        super(Type.Export);
    }

    public void setBGM(BGM bgm) {
        mNativeBridge.setBGM(bgm);
    }

    public void setMediaItems(MediaItem[] mediaItems) {
        mNativeBridge.setMediaItems(mediaItems);
    }

}
