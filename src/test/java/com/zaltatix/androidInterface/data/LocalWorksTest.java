/*
 * Builds a works folder of camera-style files with WorksHost.media and checks what DataCenter and
 * Work make of them: which files become works, the three sort orders, paging and neighbours, read
 * properties, auto-level matrices, thumbnail textures and deletion. Each test's fresh WorksHost
 * first empties the folder and clears the Work cache and the ThumbnailManager instance, and setUp
 * writes every file before creating DataCenter. search() starts a search, pumps the main looper
 * until isDataUpdate holds, then joins all pages in page order.
 */
package com.zaltatix.androidInterface.data;

import static com.zaltatix.androidInterface.data.WorksHost.gyro;
import static com.zaltatix.androidInterface.data.WorksHost.jpeg;
import static com.zaltatix.androidInterface.data.WorksHost.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.ExtraMetadata.EvoStatusMode;
import com.melsatra.extradata.protobuf.ExtraMetadata.SubMediaType;
import com.zaltatix.androidInterface.thumb.ThumbnailManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/** The works in the phone's works folder, through DataCenter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalWorksTest {
    /**
     * Compared verbatim with Work.getOffset, so the work keeps the string as stored.
     */
    private static final String OFFSET = "2_740.0_760.0_765.0_0.0_0.0_0.0_740.0_2280.0_765.0_0.0_0.0_180.0_3040_1520_12";
    private WorksHost host;
    private DataCenter dataCenter;
    private File folder;

    /**
     * Returns the builder so each file can add its own fields before build().
     */
    private static ExtraMetadata.Builder metadata(int width, int height) {
        return new ExtraMetadata.Builder().offset(OFFSET)
                .dimension(new ExtraMetadata.Vector2.Builder().x(width).y(height).build());
    }

    private static ExtraMetadata.FileGroupInfo group(SubMediaType type) {
        return new ExtraMetadata.FileGroupInfo.Builder().type(type).index(0).identify("").build();
    }

    @Before
    public void setUp() throws Exception {
        host = new WorksHost();
        folder = WorksHost.worksFolder();
        byte[] photo = jpeg(256, 128, 0xff336699);
        byte[] thumb = jpeg(128, 64, 0xff996633);
        // Six 360 photos, the first levelled by 0.5 s of turning at 1 rad/s before its frame.
        media(folder, "IMG_20260101_080000_00_001.insp", photo,
                metadata(256, 128).first_frame_timestamp(500L).build(), gyro(1000, 1), thumb, null);
        // Photos 2 to 6, each named by its day digit i, with neither gyro data nor a 3D mode.
        for (int i = 2; i <= 6; i++) {
            media(folder, "IMG_2026010" + i + "_080000_00_00" + i + ".insp", photo, metadata(256, 128).build(), null, thumb, null);
        }
        media(folder, "IMG_20260107_080000_00_007.insp", photo,
                metadata(256, 128).evo_status_mode(EvoStatusMode.DEGREE180).build(), null, thumb, null);
        // A time-lapse video on two lens files, and its camera tilted 45 degrees.
        ExtraMetadata video = metadata(3040, 1520).total_time(12000).file_group_info(group(SubMediaType.VIDEO_TIMELAPSE))
                .gyro(ByteString.encodeUtf8("0.0, 6.9367, 6.9367")).build();
        // Both lens files carry the same metadata, and their names differ only in _00_ versus
        // _10_; together they form one dual work, V8.
        media(folder, "VID_20260108_080000_00_008.insv", "first lens".getBytes(), video, null, thumb, thumb);
        media(folder, "VID_20260108_080000_10_008.insv", "second lens".getBytes(), video, null, thumb, thumb);
        // A 3D bullet-time video on one file; a second-lens file without its first is no work.
        media(folder, "VID_20260109_080000_00_009.insv", "bullet".getBytes(), metadata(2880, 2880).total_time(3000)
                .evo_status_mode(EvoStatusMode.DEGREE180).file_group_info(group(SubMediaType.VIDEO_BULLETTIME)).build(), null, thumb, null);
        // This orphan and snap.jpg are absent from every list below, which holds 10 works.
        media(folder, "VID_20260110_080000_10_010.insv", "orphan".getBytes(), video, null, null, null);
        // A plain panorama with no extra data, dated by the file, and a photo that is no panorama.
        media(folder, "Pano.JPEG", jpeg(400, 200, 0xff00ff00), null, null, null, null).setLastModified(1_700_000_000_000L);
        media(folder, "snap.jpg", jpeg(400, 300, 0xff00ff00), null, null, null, null);
        dataCenter = new DataCenter();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private List<Work> search(int sortType) throws Exception {
        dataCenter.searchWorks(true, sortType);
        host.waitFor(dataCenter::isDataUpdate, 10000);
        List<Work> works = new ArrayList<>();
        // getTotalPage is asked on each turn, so the loop follows whatever paging the finished
        // search gives.
        for (int page = 0; page < dataCenter.getTotalPage(true); page++) {
            works.addAll(dataCenter.getWorksWithPage(true, page));
        }
        return works;
    }

    /** "V9" for VID_20260109_..., "Pano" for Pano.JPEG. */
    private static String names(List<Work> works) {
        StringBuilder names = new StringBuilder();
        for (Work work : works) {
            // The greedy .* leaves in $2 the digit just before _0800, the last digit of the date:
            // VID_20260109_0800... gives V9. Names without _0800 do not match and stay whole.
            names.append(work.getName().replaceAll("^(.).*(\\d)_0800.*", "$1$2")).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void listsSortsAndPagesTheLocalWorks() throws Exception {
        // Newest first by the date in each name: V9 (day 9) down to I1, then Pano.
        assertEquals("V9 V8 I7 I6 I5 I4 I3 I2 I1 Pano", names(search(AbstractManager.SORT_TYPE_TIME)));
        // Ten works at nine per page: page 0 holds nine and page 1 holds only Pano.
        assertEquals(2, dataCenter.getTotalPage(true));
        assertEquals(9, dataCenter.getWorksWithPage(true, 0).size());
        // Ascending by name: IMG_ before Pano before VID_, since I < P < V.
        assertEquals("I1 I2 I3 I4 I5 I6 I7 Pano V8 V9", names(search(AbstractManager.SORT_TYPE_NAME)));
        // 3D photos, photos, 3D videos, videos; newest first within each.
        assertEquals("I7 I6 I5 I4 I3 I2 I1 Pano V9 V8", names(search(AbstractManager.SORT_TYPE_CATEGORY)));

        List<Work> works = search(AbstractManager.SORT_TYPE_TIME);
        // Neighbours come back as the very objects in the list, and the two ends have none.
        assertNull(dataCenter.getPreWork(true, works.get(0)));
        assertSame(works.get(1), dataCenter.getNextWork(true, works.get(0)));
        assertSame(works.get(8), dataCenter.getPreWork(true, works.get(9)));
        assertNull(dataCenter.getNextWork(true, works.get(9)));

        // Index 1 in time order is V8, the time-lapse pair.
        Work dual = works.get(1);
        assertEquals(new File(folder, "VID_20260108_080000_00_008.insv").getPath(), dual.getUrl1());
        assertEquals(new File(folder, "VID_20260108_080000_10_008.insv").getPath(), dual.getUrl2());
        assertEquals("VID_20260108_080000_00_008.insv", dual.getNameDisplay());
        assertTrue(dual.isDual() && dual.isTimeLapse() && dual.isLocal());
        assertFalse(dual.isPhoto() || dual.isIs3d() || dual.isBulletTime());
        assertEquals(12000, dual.getDuration());
        assertEquals(3040, dual.getWidth());
        assertEquals(1520, dual.getHeight());
        assertEquals(OFFSET, dual.getOffset());
        assertEquals(-2, dual.getDownloadProgress());

        // Index 0 is V9: one file, DEGREE180 mode and the bullet-time group.
        Work bullet = works.get(0);
        assertTrue(bullet.isBulletTime() && bullet.isIs3d() && !bullet.isDual());

        // Pano has no extra data, so its size of 400 by 200 comes from the JPEG itself, and it has
        // no second path.
        Work pano = works.get(9);
        assertTrue(pano.isPhoto());
        assertEquals(1_700_000_000_000L, pano.getLastModify());
        assertEquals(400, pano.getWidth());
        assertEquals(200, pano.getHeight());
        assertNull(pano.getUrl2());
    }

    private static void assertMatrix(Matrix4 expected, Matrix4 actual) {
        assertArrayEquals(expected.getDoubleValues(), actual.getDoubleValues(), 1e-4);
    }

    /** Where a work's auto-level matrix, as the renderer's post-matrix, turns the direction. */
    private static void assertTurns(Work work, Vector3 direction, double x, double y, double z) {
        // rotateVector changes its argument, so the shared axis constant is cloned first.
        Vector3 turned = direction.clone();
        work.getGyroAutoMatrix().rotateVector(turned);
        assertEquals(x, turned.x, 1e-4);
        assertEquals(y, turned.y, 1e-4);
        assertEquals(z, turned.z, 1e-4);
    }

    @Test
    public void autoLevelMatrixOfAPhotoAndAVideo() throws Exception {
        // In this list index 8 is I1 and index 1 is V8.
        List<Work> works = search(AbstractManager.SORT_TYPE_TIME);
        // Level: the world's up (z) goes where the camera read up, behind the code's own half turn
        // about z (the picture centre), which also turns ahead (x) to the back. The photo's gyro
        // turned it 0.5 rad about x up to its frame.
        assertTurns(works.get(8), Vector3.Z, 0, -Math.sin(0.5), Math.cos(0.5));
        // Ahead lands on (-1, 0, 0) from the half turn alone, because turning about x leaves x
        // fixed.
        assertTurns(works.get(8), Vector3.X, -1, 0, 0);

        // The video's gravity (0, 1, 1) is read in the renderer's axes, up on y: (0, 1, -1).
        assertTurns(works.get(1), Vector3.Y, 0, Math.sqrt(0.5), -Math.sqrt(0.5));

        // Photos shot at rest, tilted 0, 10 and 20 degrees about x: levelled from their gravity.
        for (int tilt = 0; tilt <= 20; tilt += 10) {
            // Written beside the works folder rather than in it, so they stay out of the searched
            // works.
            File shot = new File(folder.getParentFile(), "IMG_tilt" + tilt + ".insp");
            Files.write(shot.toPath(), jpeg(256, 128, 0));
            double a = Math.toRadians(tilt);
            // One 56-byte record laid out as gyro() lays its records out: time 0, gravity (0, 9.81
            // sin a, 9.81 cos a), and zero turning rates from the buffer's zero fill. At 10
            // degrees the gravity is (0, 1.703, 9.661).
            ByteBuffer rest = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN).putLong(0).putDouble(0)
                    .putDouble(9.81 * Math.sin(a)).putDouble(9.81 * Math.cos(a));
            ARObject.write(shot.getPath(), ExtraMetadata.ADAPTER.encode(metadata(256, 128).build()), rest.array(), null, 2);
            // Made straight from the file, with no second lens, outside DataCenter.
            Work work = Work.WorkFactory.createWork(shot.getPath(), null);
            // At 10 degrees up goes to (0, -0.1736, 0.9848).
            assertTurns(work, Vector3.Z, 0, -Math.sin(a), Math.cos(a));
            assertTurns(work, Vector3.X, -1, 0, 0);
        }

        // 3D works, and works without gyro, stay as shot.
        assertMatrix(new Matrix4(), works.get(2).getGyroAutoMatrix());
        assertMatrix(new Matrix4(), works.get(9).getGyroAutoMatrix());
    }

    @Test
    @Config(shadows = {WorksHost.ShadowGL.class, WorksHost.ShadowGLUtils.class})
    public void thumbnailsOfAPageBecomeTextures() throws Exception {
        // The GL shadows number textures 1, 2, 3 and so on, and record each uploaded bitmap's size
        // under the texture bound on the uploading thread.
        dataCenter.searchWorks(true, AbstractManager.SORT_TYPE_TIME);
        host.waitFor(dataCenter::isDataUpdate, 10000);
        List<Work> page = dataCenter.getWorksWithPage(true, 0);
        ThumbnailManager thumbs = ThumbnailManager.getInstance();
        // Bullet-time works get none.
        host.waitFor(() -> {
            // Skips index 0, V9, the bullet-time work, which reports -1 below; waits up to 30 s
            // for every other work on page 0 to get a texture.
            for (Work work : page.subList(1, page.size())) {
                if (thumbs.getThumbTextureId(work) <= 0) return false;
            }
            return true;
        }, 30000);
        assertEquals(-1, thumbs.getThumbTextureId(page.get(0)));
        for (Work work : page.subList(1, page.size())) {
            // Every upload is 512 by 256, although the stored thumbnails are 128 by 64; the work's
            // name labels any failure.
            assertArrayEquals(work.getName(), new int[]{512, 256}, WorksHost.ShadowGL.sizes.get(thumbs.getThumbTextureId(work)));
        }
    }

    @Test
    public void aDualVideoWhoseSecondThumbnailDoesNotDecodeGetsTheFirst() throws Exception {
        ExtraMetadata video = metadata(3040, 1520).total_time(12000).build();
        // Both files sit beside the works folder; the first carries a good thumbnail and a
        // three-byte second one that is no picture.
        File first = media(folder.getParentFile(), "VID_20260111_080000_00_011.insv", "first lens".getBytes(), video,
                null, jpeg(128, 64, 0xff996633), new byte[]{1, 2, 3});
        File second = media(folder.getParentFile(), "VID_20260111_080000_10_011.insv", "second lens".getBytes(), video, null, null, null);
        // Passing both paths pairs the files directly, without any search.
        Work work = Work.WorkFactory.createWork(first.getPath(), second.getPath());
        assertTrue(work.isDual());
        File thumb = new File(folder.getParentFile(), "thumb11.jpg");
        // The load still reports success and writes a non-empty file.
        assertTrue(work.loadThumb(thumb.getPath()));
        assertTrue(thumb.length() > 0);
    }

    /** Every work with extra data on each page ends with a texture; plain panoramas (P...) and bullet time get none. */
    private void allThumbnailsLoad(ThumbnailManager thumbs) throws Exception {
        // Two pages fit both the 10 works of setUp and the 18 works of the paging test, at nine
        // per page.
        for (int pageIndex = 0; pageIndex < 2; pageIndex++) {
            List<Work> page = dataCenter.getWorksWithPage(true, pageIndex);
            host.waitFor(() -> {
                for (Work work : page) {
                    // > binds tighter than !=, so this compares the expectation with whether the
                    // id is positive; a work fails the check both when it lacks an expected
                    // texture and when it has an unexpected one.
                    boolean thumbnail = !work.getName().startsWith("P") && !work.isBulletTime();
                    if (thumbnail != thumbs.getThumbTextureId(work) > 0) return false;
                }
                return true;
            }, 30000);
        }
    }

    @Test
    @Config(shadows = {WorksHost.ShadowGL.class, WorksHost.ShadowGLUtils.class})
    public void pagingAndSortingWhileThumbnailsLoad() throws Exception {
        // Plain panoramas with no extra data, newest: their thumbnails fail at once.
        for (int i = 0; i < 8; i++) {
            // Eight more works, all named Plain, so allThumbnailsLoad expects no texture for them.
            media(folder, "Plain" + i + ".jpg", jpeg(400, 200, 0xff00ff00), null, null, null, null);
        }
        ThumbnailManager thumbs = ThumbnailManager.getInstance();
        search(AbstractManager.SORT_TYPE_TIME);
        allThumbnailsLoad(thumbs);
        // The worker now fails the plain ones in turn while the pages change under it.
        for (int i = 0; i < 600; i++) {
            if (i % 200 == 0) {
                dataCenter.searchWorks(true, i % 400 == 0 ? AbstractManager.SORT_TYPE_NAME : AbstractManager.SORT_TYPE_TIME);
                host.waitFor(dataCenter::isDataUpdate, 10000);
            }
            // The returned page is dropped, and the main looper does not run between calls.
            dataCenter.getWorksWithPage(true, i % 2);
        }
        allThumbnailsLoad(thumbs);
    }

    @Test
    public void deletesALocalWork() throws Exception {
        List<Work> works = search(AbstractManager.SORT_TYPE_TIME);
        // Deleting V8, the dual work, removes both lens files and leaves nine works.
        works.get(1).delete();
        assertFalse(new File(works.get(1).getUrl1()).exists());
        assertFalse(new File(works.get(1).getUrl2()).exists());
        assertEquals(9, search(AbstractManager.SORT_TYPE_TIME).size());
    }
}
