/*
 * Tests media helpers under Robolectric: FileUtils sizes, directories and generated names,
 * MediaModel formatting and parcel round trip, GlideImageLoader's loading callbacks on a failed
 * load, EXIF-based rotation in ImageUtils, and RxFFmpegMediaInfo. Each test writes only into its
 * own TemporaryFolder. The media-info test runs an external ffmpeg process, so ffmpeg must be on
 * the PATH.
 */
package com.midevik.transmission.assistant.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.entity.RxFFmpegMediaInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileUtilsUnitsDirectoriesLengthsAndNames() throws Exception {
        assertEquals("0B", FileUtils.formatFileSize(0));
        // Only zero has no decimals; 512 stays in bytes as 512.00B and 1536 / 1024 = 1.5 gives
        // 1.50KB.
        assertEquals("512.00B", FileUtils.formatFileSize(512));
        assertEquals("1.50KB", FileUtils.formatFileSize(1536));
        assertEquals("2.00MB", FileUtils.formatFileSize(2 * 1048576L));
        // 5 × 1024 GB = 5120 GB, so GB is the largest unit the formatter uses.
        assertEquals("5120.00GB", FileUtils.formatFileSize(5L * 1024 * 1073741824L));

        String dir = folder.getRoot() + "/a/b";
        assertTrue(FileUtils.createDirectory(dir));
        // A second call on an existing directory returns false.
        assertFalse(FileUtils.createDirectory(dir));
        assertEquals(0, FileUtils.getFileLength(new File(dir, "missing")));
        File file = new File(dir, "data");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[300]);
        }
        assertEquals("300.00B", FileUtils.getFormattedFileSize(file));
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            // Extends the file sparsely to 3 × 2^30 bytes, beyond Integer.MAX_VALUE, to check the
            // length stays a long.
            big.setLength(3L << 30);
        }
        assertEquals(3L << 30, FileUtils.getFileLength(file));

        // An empty prefix gives 8 digits, underscore, 5 digits; the default name has a 6-digit
        // group between them.
        assertTrue(FileUtils.generateName("").matches("\\d{8}_\\d{5}"));
        assertTrue(FileUtils.generateDefaultName().matches("\\d{8}_\\d{6}_\\d{5}"));
    }

    @Test
    public void mediaModelFormatsDurationAndMimeTypeAndSurvivesAParcel() {
        // 3,725,000 ms = 3725 s = 62 min 5 s; minutes are not carried into hours.
        assertEquals("62:05", MediaUtils.formatDuration(3725000));
        MediaModel model = new MediaModel();
        model.setMimeType(null);
        // A null mime type reads back as empty and a set one reads back upper-cased.
        assertEquals("", model.getMimeType());
        model.setMimeType("jpeg");
        assertEquals("JPEG", model.getMimeType());
        model.setPath("/p/a.mp4");
        model.setName("a.mp4");
        model.setSize("1.00KB");
        model.setSizeV(1024);
        model.setDuration(61000);
        model.setMimeType("video/mp4");
        model.setWidth(640);
        model.setHeight(480);
        model.setFlag(2);

        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        MediaModel copy = MediaModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The 61000 ms duration reads back both formatted as 01:01 and raw, and video/mp4 reads
        // back as MP4.
        assertEquals("/p/a.mp4 a.mp4 01:01 61000 1.00KB 1024 MP4 640x480 2",
                copy.getPath() + " " + copy.getName() + " " + copy.getDuration() + " " + copy.getDurationV() + " "
                        + copy.getSize() + " " + copy.getSizeV() + " " + copy.getMimeType() + " "
                        + copy.getWidth() + "x" + copy.getHeight() + " " + copy.getFlag());
    }

    @Test
    public void previewLoadingShowsThenHidesWhenThePictureFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> calls = new ArrayList<>();
        ImageView view = new ImageView(context);
        // Glide waits for a view size before loading, so the view is laid out at 100 by 100 first.
        view.layout(0, 0, 100, 100);
        GlideImageLoader.getInstance().loadImage(context, folder.getRoot() + "/none.png", view,
                new SubsamplingScaleImageView(context), new OnImageCompleteCallback() {
                    @Override public void onShowLoading() { calls.add("show"); }
                    @Override public void onHideLoading() { calls.add("hide"); }
                });
        // The show callback fires during loadImage itself, before any main-looper task runs.
        assertEquals("show", calls.get(calls.size() - 1));
        // Polls for at most 500 × 10 ms = 5 s, running main-looper tasks each round, until at
        // least four callbacks have arrived.
        for (int i = 0; i < 500 && calls.size() < 4; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("hide", calls.get(calls.size() - 1));
    }

    @Test
    public void imageDegreeFollowsTheExifOrientation() throws Exception {
        // Pairs of EXIF orientation value and expected degrees; value 0 writes no tag, covering an
        // untagged JPEG.
        int[][] cases = {{6, 90}, {3, 180}, {8, 270}, {0, 0}};
        for (int[] c : cases) {
            File jpeg = folder.newFile(c[0] + ".jpg");
            android.graphics.Bitmap.createBitmap(4, 2, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(jpeg));
            if (c[0] != 0) {
                ExifInterface exif = new ExifInterface(jpeg.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
                exif.saveAttributes();
            }
            assertEquals(c[1], ImageUtils.readImageDegree(jpeg.getPath()));
        }
    }

    @Test
    public void mediaInfoReadsBitAndFrameRatesOrKeepsDefaults() throws Exception {
        File video = new File(folder.getRoot(), "v.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", video.getPath())
                .redirectErrorStream(true).start();
        // Exit code 0 means ffmpeg wrote a one-second 160 by 120 test pattern at 10 frames per
        // second.
        assertEquals(0, ffmpeg.waitFor());
        RxFFmpegMediaInfo info = new RxFFmpegMediaInfo(video.getPath());
        assertEquals(10f, info.getFrameRate(), 0.01f);
        // 400 is the default bit rate seen below, so a different positive value shows the rate
        // came from the file.
        assertTrue(info.getBitRate() > 0 && info.getBitRate() != 400);

        RxFFmpegMediaInfo missing = new RxFFmpegMediaInfo(folder.newFile("empty.mp4").getPath());
        assertEquals(400f, missing.getBitRate(), 0f);
        assertEquals(50f, missing.getFrameRate(), 0f);
        assertEquals("00:00", missing.getDuration());
    }
}
