// Stand-in for the Rajawali 3D engine fork's TextureManager (org.rajawali3d.materials.textures):
// one per renderer id; it adds, resets and removes textures on the GL thread.
package org.rajawali3d.materials.textures;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextureManager {
    private static final Map<String, TextureManager> INSTANCES = new HashMap<>();

    private final List<ATexture> mTextures = new ArrayList<>();

    public static synchronized TextureManager getInstance(String rendererId) {
        TextureManager manager = INSTANCES.get(rendererId);
        if (manager == null) {
            manager = new TextureManager();
            INSTANCES.put(rendererId, manager);
        }
        return manager;
    }

    public synchronized void taskAdd(ATexture texture) {
        try {
            // Unlike Rajawali, whose taskAdd returns early for a texture it already holds, this
            // stub calls add() first, so a repeated texture gets another GL texture.
            texture.add();
            if (!mTextures.contains(texture)) {
                mTextures.add(texture);
            }
        } catch (ATexture.TextureException e) {
            Log.e("TextureManager", "add: " + e.getMessage());
        }
    }

    public synchronized void taskReset(ATexture texture) {
        try {
            texture.reset();
        } catch (ATexture.TextureException e) {
            Log.e("TextureManager", "reset: " + e.getMessage());
        }
    }

    public synchronized void taskRemove(ATexture texture) {
        try {
            texture.remove();
        } catch (ATexture.TextureException e) {
            Log.e("TextureManager", "remove: " + e.getMessage());
        }
        mTextures.remove(texture);
    }
}
