// Stand-in for the native media previewer's video texture. A primary texture (secondary=false)
// makes a native instance; a secondary one joins the instance whose id it is given and reads its
// second stream's texture. The engine (the MediaPreviewer shadow) calls render for each frame it
// draws; updateTexture then returns that frame.
package com.melsatra.arvmedia.previewer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class VideoTexture {

    public interface OnVideoTextureRenderCallback {
        void onTextureRender(VideoTexture videoTexture);
    }

    /** What the native side keeps per instance: the last frame drawn, and who is attached. */
    private static final class Instance {
        TextureInfo frame = new TextureInfo(-1, 0, 0);
        int secTextureId = -1;
        final CopyOnWriteArrayList<VideoTexture> textures = new CopyOnWriteArrayList<>();
    }

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Instance> instances = new ConcurrentHashMap<>();

    private final long nativeInstanceId;
    private final Instance instance;
    private volatile OnVideoTextureRenderCallback callback;

    public VideoTexture(boolean secondary, long nativeInstanceId) {
        Instance found = secondary ? instances.get(nativeInstanceId) : null;
        if (found == null) {
            nativeInstanceId = nextId.getAndIncrement();
            found = new Instance();
            instances.put(nativeInstanceId, found);
        }
        this.nativeInstanceId = nativeInstanceId;
        this.instance = found;
        found.textures.add(this);
    }

    public long getNativeInstanceId() {
        return nativeInstanceId;
    }

    public void setCallback(OnVideoTextureRenderCallback callback) {
        this.callback = callback;
    }

    /** The frame last drawn into this texture; its texture id is -1 before the first frame. */
    public TextureInfo updateTexture() {
        synchronized (instance) {
            return instance.frame;
        }
    }

    /** The texture of the second stream of a two-file source, or -1. */
    public int getSecTextureId() {
        synchronized (instance) {
            return instance.secTextureId;
        }
    }

    public void release() {
        instance.textures.remove(this);
        if (instance.textures.isEmpty()) instances.remove(nativeInstanceId);
        callback = null;
    }

    /** Called by the engine when it has drawn a frame; tells each attached texture's callback. */
    public void render(int textureId, int secTextureId, long mediaTime, long originalPts) {
        synchronized (instance) {
            instance.frame = new TextureInfo(textureId, mediaTime, originalPts);
            instance.secTextureId = secTextureId;
        }
        for (VideoTexture t : instance.textures) {
            OnVideoTextureRenderCallback cb = t.callback;
            if (cb != null) cb.onTextureRender(t);
        }
    }
}
