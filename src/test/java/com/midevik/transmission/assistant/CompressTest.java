/*
 * Runs the picture and video compression screens under Robolectric on real files and checks the
 * result dialog, the output files and the row states. Helpers build picked media, follow the
 * intent each screen starts, search a view tree for text and pump the main looper until the result
 * dialog appears, since compression runs on worker threads. Pictures are noisy JPEGs in a
 * temporary folder; videos come from an ffmpeg process, with a media provider registered for
 * deletes.
 */
package com.midevik.transmission.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.midevik.transmission.assistant.activity.CompressPicActivity;
import com.midevik.transmission.assistant.activity.CompressVidActivity;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.media.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Filled as MediaPickerHelper.createMediaModel fills it from a picked file. */
    private static MediaModel picked(File f, long duration, int width, int height, int flag) {
        MediaModel m = new MediaModel();
        m.setPath(f.getAbsolutePath());
        m.setName(f.getName());
        m.setSizeV(FileUtils.getFileLength(f));
        m.setSize(FileUtils.getFormattedFileSize(f));
        m.setDuration(duration);
        m.setWidth(width);
        m.setHeight(height);
        m.setFlag(flag);
        return m;
    }

    /**
     * Asserts the next started activity is cls and builds it from that same intent, so the extras
     * sent by start reach it.
     */
    private static <T extends Activity> ActivityController<T> follow(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup();
    }

    /**
     * Depth-first search for the first TextView whose text contains the given text, or null.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the result dialog shows; the work itself runs on other threads. */
    private static String awaitResult() throws InterruptedException {
        // Each pass idles the main looper for 20 ms and then sleeps 20 ms, so posted UI work runs
        // while the workers go on; it gives up after 60 seconds.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing dialog with the result text counts, so any other dialog is passed
            // over.
            TextView message = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), "压缩结束");
            if (message != null) return message.getText().toString();
        }
        fail("no result dialog");
        return null;
    }

    private File jpeg(String name, int orientation) throws Exception {
        // Noise from a fixed seed gives the same image every run and compresses poorly, so a
        // smaller output shows real compression.
        int[] noise = new int[400 * 200];
        Random random = new Random(1);
        // The top byte sets full alpha, leaving a random RGB colour per pixel.
        for (int i = 0; i < noise.length; i++) noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(noise, 400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        // EXIF orientation 1 is normal and 6 means rotate 90 degrees clockwise, so the turned file
        // should yield a portrait output.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return f;
    }

    @Test
    public void picturesCompressHalvedAndTurnedByExifAfterRotationNoDialogOnceLeft() throws Exception {
        File plain = jpeg("plain.jpg", 1), turned = jpeg("turned.jpg", 6);
        ArrayList<MediaModel> list = new ArrayList<>(Arrays.asList(picked(plain, 0, 400, 200, 0),
                picked(turned, 0, 400, 200, 0)));
        // Robolectric's default (legacy) graphics decode real files' sizes, but a missing file to a 100x100
        // stand-in where Android gives null, so the missing input is a video below.
        CompressPicActivity.Companion.start(RuntimeEnvironment.getApplication(), list);
        // A rotation rebuilds the pages from saved state.
        ActivityController<CompressPicActivity> screen = follow(CompressPicActivity.class).recreate();
        ((android.widget.SeekBar) screen.get().findViewById(R.id.sb_pixel)).setProgress(15); // 25%
        // With pixel scale 0.25 the 400x200 input becomes 100x50 and the orientation 6 copy
        // 50x100; quality stays at the default 0.5.
        screen.get().findViewById(R.id.qib_save).performClick();

        assertEquals("压缩结束，2个压缩成功，0压缩失败!", awaitResult());
        File dir = new File(App.getInstance().getPicturesPath());
        HashSet<String> sizes = new HashSet<>();
        // The pictures folder holds only this run's two outputs here, one per input.
        for (File out : dir.listFiles()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(out.getPath(), o);
            byte[] head = Files.readAllBytes(out.toPath());
            assertTrue(head[0] == (byte) 0xFF && head[1] == (byte) 0xD8); // a JPEG
            // Each output must be smaller than both inputs.
            assertTrue(out.length() < Math.min(plain.length(), turned.length()));
            sizes.add(o.outWidth + "x" + o.outHeight);
        }
        // A set ignores listing order and checks for one landscape and one portrait output.
        assertEquals(new HashSet<>(Arrays.asList("100x50", "50x100")), sizes);

        // Left mid-batch: the work ends, but no result dialog opens on the closed screen.
        Dialog result = ShadowDialog.getLatestDialog();
        // The first run's dialog is kept for comparison; a second run then starts and the screen
        // is left and destroyed right after save.
        CompressPicActivity.Companion.start(RuntimeEnvironment.getApplication(), list);
        screen = follow(CompressPicActivity.class);
        screen.get().findViewById(R.id.qib_save).performClick();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // Waits up to 30 seconds for the two new outputs, four files in all, so the worker has
        // finished before the looper is checked.
        for (long end = System.currentTimeMillis() + 30_000; dir.list().length < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The short sleep and idle let the worker's posted task run on the main looper, where it
        // finds the activity finishing and skips the dialog.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, dir.list().length);
        // The latest dialog is still the first run's, so the closed screen opened none.
        assertSame(result, ShadowDialog.getLatestDialog());
    }

    private File video(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Generates a one-second 160x120 test pattern at 10 frames per second in the temporary
        // folder.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", f.getPath()).inheritIO().start();
        // A nonzero exit fails the test here, before any screen is built.
        assertEquals(0, p.waitFor());
        return f;
    }

    /** Android's media provider answers a delete that matches no row with 0; Robolectric's fake throws. */
    public static class MediaRows extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void videosCompressOneByOneBackAsksMissingOneFails() throws Exception {
        // The middle file is never created, so its compression must fail; size and duration match
        // the generated clips, and flag 2 marks videos.
        ArrayList<MediaModel> list = new ArrayList<>(Arrays.asList(picked(video("a.mp4"), 1000, 160, 120, 2),
                picked(new File(tmp.getRoot(), "deleted.mp4"), 1000, 160, 120, 2),
                picked(video("b.mp4"), 1000, 160, 120, 2)));
        // Registers MediaRows under the media authority for the rest of the test.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        CompressVidActivity.Companion.start(RuntimeEnvironment.getApplication(), list);
        CompressVidActivity activity = follow(CompressVidActivity.class).get();
        activity.findViewById(R.id.qib_play).performClick(); // VideoView preview plays under Robolectric
        activity.findViewById(R.id.qib_save).performClick();
        // Back during compression opens a confirmation dialog, and choosing cancel lets the batch
        // go on.
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(find(ask.getWindow().getDecorView(), "正在压缩视频，确定要退出吗？"));
        find(ask.getWindow().getDecorView(), "取消").performClick();

        assertEquals("压缩结束，2个压缩成功，1压缩失败!", awaitResult());
        RecyclerView rows = activity.findViewById(R.id.recycler_compress_vid);
        // Row states follow list order, with the missing middle file marked failed.
        String[] expected = {"压缩完成~", "压缩失败！", "压缩完成~"};
        for (int i = 0; i < expected.length; i++) {
            TextView state = rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_item2);
            assertEquals(expected[i], state.getText().toString());
        }
        File[] outs = new File(App.getInstance().getMoviesPath()).listFiles();
        // Only the two real clips produce outputs in the movies folder, each a non-empty .mp4.
        assertEquals(2, outs.length);
        for (File out : outs) assertTrue(out.getName().endsWith(".mp4") && out.length() > 0);
        assertTrue(!activity.isFinishing());
    }
}
