/*
 * Checks the settings an ExportParam turns into. RenderExportTask's private buildExportInfo,
 * reached by reflection, gives the ExportInfo the exporter receives. The builder itself derives
 * trims, speed time scales and music clips that loop over the video length. Sources are short gray
 * 128x64 videos at 30 fps with extra data, and a second stream doubles the source width.
 */
package com.melsatra.insta360.export2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.MediaSpeedSection;
import com.melsatra.arvmedia.exporter.ExportInfo;
import com.melsatra.arvmedia.exporter.FileClip;
import com.melsatra.insta360.arutils.utils.CropRect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportParamRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each stream gets its own temporary file; the trim from 1000 to 9000 ms is read back in the
     * speed test.
     */
    private MediaItem item(int streams) throws Exception {
        MediaItem item = new MediaItem();
        item.fileUrl = new String[streams];
        for (int i = 0; i < streams; i++) {
            item.fileUrl[i] = Works.withExtraData(Works.video(tmp.newFile(), 128, 64, 30, Color.GRAY), 2).getPath();
        }
        item.startTime = 1000;
        item.endTime = 9000;
        return item;
    }

    /** The settings RenderExportTask hands the exporter for the param. */
    private ExportInfo exportInfo(ExportParam param) throws Exception {
        RenderExportTask task = new RenderExportTask(context, param, null, null, 1);
        // buildExportInfo is private, so it is looked up by its exact parameter types and made
        // accessible; the boolean argument is passed as true.
        Method build = RenderExportTask.class.getDeclaredMethod("buildExportInfo", ExportParam.class, boolean.class);
        build.setAccessible(true);
        // The task has a null callback and handler because it only builds settings and never
        // exports.
        return (ExportInfo) build.invoke(task, param, true);
    }

    @Test
    public void portraitDualStreamExportGetsEdgesDoubledSourceWidthAndNtscRate() throws Exception {
        String out = tmp.getRoot() + "/a/b/portrait.mp4";
        ExportInfo info = exportInfo(new ExportParam.Builder(context).setSourceItem(item(2)).setOutputUrl(out)
                .setWidth(1080).setHeight(1920).setFps(30).setBitrate(40_000_000)
                .setIsFragmentFormat(true).setExportFps29p97(true)
                .setWaterMarkResId(android.R.drawable.star_big_on).setWaterMarkRect(new CropRect(10, 20, 111, 71))
                .build());

        assertEquals(out, info.getUrl());
        // Building the info creates the missing a/b folders of the output path.
        assertTrue("the output folder is made", new java.io.File(out).getParentFile().isDirectory());
        // Two 128x64 streams side by side give a 256-wide source.
        assertEquals(256, info.getSrcWidth());
        assertEquals(64, info.getSrcHeight());
        assertEquals(1, info.getType());
        // The 29.97 fps request is sent as 30000 / 1001.
        assertEquals(30000, info.getPriorityFpsNum());
        assertEquals(1001, info.getPriorityFpsDen());
        assertEquals("baseline", info.getVideoEncoderProfile());
        assertEquals("zerolatency", info.getVideoEncodeTune());
        // For this 1080x1920 portrait output the left and right edges are 36 and the top and
        // bottom 64.
        assertEquals(36, info.getEdge().getLeft());
        assertEquals(36, info.getEdge().getRight());
        assertEquals(64, info.getEdge().getTop());
        assertEquals(64, info.getEdge().getBottom());
        assertTrue(info.isDashBoard());
        assertFalse(info.isSpherical());
        ExportInfo.Watermark mark = info.getWatermark();
        assertNotNull(mark.getmWaterMask());
        // The mask holds four bytes for each water mark pixel.
        assertEquals(mark.getmWaterWidth() * mark.getmWaterHeight() * 4, mark.getmWaterMask().length);
        // CropRect(10, 20, 111, 71) comes out as x 10, y 20, width 100, height 50, that is 111 -
        // 10 - 1 and 71 - 20 - 1.
        assertArrayEquals(new int[]{10, 20, 100, 50}, new int[]{mark.getmRect().getX(), mark.getmRect().getY(),
                mark.getmRect().getWidth(), mark.getmRect().getHeight()});
    }

    @Test
    public void panoramaOutputHasNoEdgesNorDashboardAndSends3DLayoutOnlyFor3D() throws Exception {
        ExportParam.Builder builder = new ExportParam.Builder(context).setSourceItem(item(1))
                .setOutputUrl(tmp.getRoot() + "/pano.mp4").setWidth(2048).setHeight(1024).setFps(30)
                .setIsPanoOutPut(true).setIsLeftRight3D(true);
        // The builder is reused, so the second build differs only by the 3D output flag.
        ExportInfo flat = exportInfo(builder.build());
        ExportInfo stereo = exportInfo(builder.setIs3DOutPut(true).build());

        assertTrue(flat.isSpherical());
        assertFalse(flat.isDashBoard());
        // A panorama output gets no edges around it.
        assertEquals(0, flat.getEdge().getLeft() + flat.getEdge().getTop());
        assertEquals(1, flat.getEdge().getConvertType());
        assertEquals(0, flat.getType());
        // No 29.97 rate was asked for, so the priority rate is 0.
        assertEquals(0, flat.getPriorityFpsNum());
        assertNull(flat.getWatermark());
        // Left-right 3D is set for both builds, but the layout is sent only when 3D output is also
        // on.
        assertFalse(flat.isIs3DLefRight());
        assertTrue(stereo.isIs3DLefRight());
    }

    @Test
    public void speedSectionsScaleTimeAndTheMusicLoopsOverTheVideo() throws Exception {
        MediaItem item = item(1);
        MediaSpeedSection fast = new MediaSpeedSection();
        fast.startTime = 2000;
        fast.endTime = 4000;
        // Speed 2 over 2000 to 4000 ms becomes a time scale factor of 0.5 starting at 2000.
        fast.speed = 2;
        item.speedSections = new MediaSpeedSection[]{fast};
        ExportParam param = new ExportParam.Builder(context).setSourceItem(item).setOutputUrl(tmp.getRoot() + "/m.mp4")
                .setVideoMediaDuration(25000).setBgmUrl("/music.mp4").setBgmDuration(10000).setBgmOffset(4000)
                .build();

        FileClip clip = param.getSourceItem()[0];
        assertEquals(1000, param.getTrimStart());
        assertEquals(9000, param.getTrimEnd());
        assertFalse(param.isDualStream());
        assertEquals(0.5, clip.getmTimeScales()[0].getFactor(), 1e-9);
        assertEquals(2000, clip.getmTimeScales()[0].getStartTimeMs());
        FileClip[] music = param.getBgmItems();
        // The video lasts 25000 ms and the music 10000 ms, starting 4000 ms in. The first clip
        // runs 4000 to 10000 (6000 ms), then a full 10000, then 0 to 9000 for what is left: 6000 +
        // 10000 + 9000 = 25000.
        assertEquals(3, music.length);
        long[][] ranges = {{4000, 10000}, {0, 10000}, {0, 9000}};
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(ranges[i], new long[]{music[i].getmStartMs(), music[i].getmEndMs()});
        }
    }

    /**
     * The timeout fails the test if building the clips does not return within 10 s.
     */
    @Test(timeout = 10000)
    public void musicOfNoLengthGivesOneClip() throws Exception {
        ExportParam param = new ExportParam.Builder(context).setOutputUrl(tmp.getRoot() + "/m.mp4")
                .setVideoMediaDuration(25000).setBgmUrl("/music.mp4").setBgmDuration(0).build();

        // Music of zero length gives a single clip, and no source item is needed for that.
        assertEquals(1, param.getBgmItems().length);
    }
}
