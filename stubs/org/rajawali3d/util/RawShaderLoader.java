// Stand-in for the Rajawali 3D engine's RawShaderLoader (org.rajawali3d.util): the text of a raw
// resource, read through the application's resources.
package org.rajawali3d.util;

import android.app.ActivityThread;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class RawShaderLoader {

    public static String fetch(int id) {
        Resources resources = ActivityThread.currentApplication().getResources();
        try (InputStream in = resources.openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new RuntimeException("Can't read raw resource " + id, e);
        }
    }
}
