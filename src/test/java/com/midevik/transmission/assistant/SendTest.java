/*
 * Exercises the sending path from the home screen. A fake MediaStore provider serves files written
 * to the cache directory. pickAndScan goes through the hotspot dialog, the gallery picker and the
 * QR scanner to reach the transfer screen. The tests then check what a local receiver on port 9999
 * gets, how a deleted file and a missing listener are reported, the home screen's refusal and
 * reopening, and the dialog shown when the camera is denied. files and Media.mime are static
 * because Robolectric creates the provider and it reads them. reset clears FileTransfer's shared
 * statics and DoubleUtils' lastClickTime after each test.
 */
package com.midevik.transmission.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import androidx.camera.view.PreviewView;
import androidx.recyclerview.widget.RecyclerView;

import com.king.zxing.util.CodeUtils;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.tools.DoubleUtils;
import com.midevik.transmission.assistant.activity.MainActivity;
import com.midevik.transmission.assistant.activity.ScanActivity;
import com.midevik.transmission.assistant.activity.SendMiddleActivity;
import com.midevik.transmission.assistant.activity.TransmissionActivity;
import com.midevik.transmission.assistant.adapter.TransmissionMediaAdapter;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.entity.TransmissionStatusModel;
import com.midevik.transmission.assistant.entity.event.TransmissionType;
import com.midevik.transmission.assistant.media.FileTransfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Filled by pickAndScan before the provider is registered; its order fixes the _id values 1, 2
     * and so on.
     */
    static File[] files;
    /**
     * Bound only by the first test; closing it in reset also makes the accept thread's next accept
     * throw, which ends that thread.
     */
    private ServerSocket receiver;

    /** MediaStore's files table holding the test's pictures; later pages are empty. */
    public static class Media extends ContentProvider {
        static String mime;
        @Override public boolean onCreate() { return true; }
        /**
         * The five-argument query forwards a null Bundle, which counts as the first page and so
         * always gets rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return query(uri, p, (Bundle) null, null); }
        @Override public Cursor query(Uri uri, String[] p, Bundle args, CancellationSignal cs) {
            // Only a limit string ending in " 0" gets rows, so the first page holds every file and
            // any later page is empty, which ends paging.
            String page = args == null ? " 0" : args.getString(ContentResolver.QUERY_ARG_SQL_LIMIT, " 0");
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "mime_type", "width", "height",
                    "duration", "_size", "bucket_display_name", "_display_name", "bucket_id", "date_added"});
            for (int i = 0; i < files.length && page.endsWith(" 0"); i++) {
                // A URI ending in digits asks for one item and gets only the row with that _id;
                // any other URI gets all files, and with two files ".../3" gets none.
                if (!uri.getLastPathSegment().matches("\\d+") || uri.getLastPathSegment().equals("" + (i + 1))) {
                    // Every row is 8 by 8 with duration 2000, which the video test expects shown
                    // as "00:02", and carries the file's real length.
                    c.addRow(new Object[]{i + 1, files[i].getPath(), mime, 8, 8, 2000, files[i].length(), "t", files[i].getName(), 1, 1});
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus 10 ms of looper time, about 10 s or more; the
        // final assertion fails if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean dialogSays(String text) {
        ArrayList<View> found = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() != null) {
            // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case,
            // not only exact matches; with no dialog shown the result is false.
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each call moves on to the
        // next started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @After
    public void reset() throws Exception {
        if (receiver != null) receiver.close();
        FileTransfer.mediaList.clear();
        FileTransfer.statusMap.clear();
        FileTransfer.remoteHost = null;
        FileTransfer.notifySend = false;
        FileTransfer.mode = 1;
        FileTransfer.status = 0;
        // Zeroes the static lastClickTime that DoubleUtils keeps, so its value from this test does
        // not carry into the next.
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
    }

    /**
     * Home, send, picks every file of the gallery (the one named gone is deleted meanwhile), scans
     * "hello" then "127.0.0.1": the transfer screen.
     */
    TransmissionActivity pickAndScan(int button, String mime, String gone, String... names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(app.getCacheDir(), names[i]);
            // Each file holds its name repeated 1000 + 20000 * i times, so later files are larger:
            // "a.png" gives 5000 bytes and "b.png" 105000.
            Files.write(files[i].toPath(), names[i].repeat(1000 + 20000 * i).getBytes());
        }
        Media.mime = mime;
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sendButton).performClick();
        SendMiddleActivity middle = next(main, SendMiddleActivity.class);
        // No hotspot is on in the test, so the middle screen must show this dialog, and its button
        // must open the system tether settings.
        assertTrue(dialogSays("未开启热点"));
        ArrayList<View> hotspot = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(hotspot, "去开热点", View.FIND_VIEWS_WITH_TEXT);
        hotspot.get(0).performClick();
        assertEquals("com.android.settings.Settings$TetherSettingsActivity",
                shadowOf(middle).getNextStartedActivity().getComponent().getClassName());
        // The button picks images or videos and must open the gallery picker.
        middle.findViewById(button).performClick();
        PictureSelectorActivity gallery = next(middle, PictureSelectorActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.picture_recycler);
        // Waits until the grid shows one cell per file.
        await(() -> grid.getChildCount() == names.length);
        for (int i = 0; i < names.length; i++) grid.getChildAt(i).findViewById(R.id.btnCheck).performClick();
        // The file is deleted after it is checked but before confirming; the video test expects it
        // dropped from the transfer list.
        if (gone != null) new File(app.getCacheDir(), gone).delete();
        gallery.findViewById(R.id.picture_tv_ok).performClick();
        assertTrue(gallery.isFinishing());

        // peek leaves the intent queued for next() below, while keeping a copy to pass back with
        // the scan result.
        Intent scanIntent = shadowOf(middle).peekNextStartedActivity();
        ScanActivity scan = next(middle, ScanActivity.class);
        PreviewView preview = scan.findViewById(R.id.previewView);
        preview.setFrame(CodeUtils.createQRCode("hello", 240, Color.BLACK));
        assertEquals("未识别的设备！", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());
        preview.setFrame(CodeUtils.createQRCode("127.0.0.1", 240, Color.BLACK));
        assertTrue(scan.isFinishing());
        assertEquals("127.0.0.1", shadowOf(scan).getResultIntent().getStringExtra("ipAddress"));
        // Relays the scan result to the middle screen, which must finish and start the transfer
        // screen.
        shadowOf(middle).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertTrue(middle.isFinishing());
        return next(middle, TransmissionActivity.class);
    }

    static String row(RecyclerView rows, int i, int id) {
        return ((TextView) rows.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void sendsPickedPicturesToTheScannedReceiver() throws Exception {
        // Listens on loopback 9999; the thread accepts connections one after another and stores
        // each one's full bytes until accept throws.
        receiver = new ServerSocket(9999, 50, InetAddress.getLoopbackAddress());
        List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
        new Thread(() -> {
            while (true) {
                try (Socket s = receiver.accept()) {
                    received.add(s.getInputStream().readAllBytes());
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        TransmissionActivity transfer = pickAndScan(R.id.sendImageButton, "image/png", null, "a.png", "b.png");
        await(() -> dialogSays("发送完成！"));
        assertTrue(FileTransfer.mediaList.isEmpty());
        assertEquals(2, ((RecyclerView) transfer.findViewById(R.id.A_RECYCLERVIEW)).getChildCount());
        // Five connections are expected in order: each file's name, then its content, and last the
        // completion message.
        await(() -> received.size() == 5);
        assertEquals("a.png", new String(received.get(0)));
        assertArrayEquals(Files.readAllBytes(files[0].toPath()), received.get(1));
        assertEquals("b.png", new String(received.get(2)));
        assertArrayEquals(Files.readAllBytes(files[1].toPath()), received.get(3));
        assertEquals("发送完成~", new String(received.get(4)));
        // remoteHost is emptied once the send ends, which is polled for because it happens off the
        // main thread.
        await(() -> "".equals(FileTransfer.remoteHost));
    }

    @Test
    public void pickedVideosDropMissingFilesAndFailWithNobodyListening() throws Exception {
        // gone.mp4 is deleted before confirming, and nobody listens on 9999, so the send must fail
        // with the network dialog.
        TransmissionActivity transfer = pickAndScan(R.id.sendVideoButton, "video/mp4", "gone.mp4", "v.mp4", "gone.mp4");
        await(() -> dialogSays("发送失败！请检查两台设备是否在同一网络下！"));
        RecyclerView rows = transfer.findViewById(R.id.A_RECYCLERVIEW);
        // Only v.mp4 stays in the list; the deleted file has no row.
        assertEquals(1, rows.getChildCount());
        assertEquals("v.mp4", ((TransmissionMediaAdapter) rows.getAdapter()).getData().get(0).getName());
        assertEquals("00:02", row(rows, 0, R.id.tv_item4));
        await(() -> "".equals(FileTransfer.remoteHost));
    }

    @Test
    public void homeRefusesWhileReceivingAndReopensAPendingSend() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Status 1 counts as receiving, so send must toast and open nothing.
        FileTransfer.status = 1;
        main.findViewById(R.id.sendButton).performClick();
        assertEquals("正在接收中，请稍后...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        MediaModel pending = new MediaModel();
        pending.setPath("/p.png");
        FileTransfer.mediaList.add(pending);
        FileTransfer.mediaList.add(new MediaModel());
        // The entry under key 1 belongs to the second queued item, whose row must read as a
        // success; the first item has no entry and shows the waiting text.
        FileTransfer.statusMap.put(1, new TransmissionStatusModel(1, TransmissionType.SUCCESS));
        FileTransfer.remoteHost = "127.0.0.1";
        main.findViewById(R.id.sendButton).performClick();
        // A queued list plus a remote host make send reopen the transfer screen directly.
        RecyclerView rows = next(main, TransmissionActivity.class).findViewById(R.id.A_RECYCLERVIEW);
        assertEquals("等待传输", row(rows, 0, R.id.tv_item1));
        assertEquals("传输成功", row(rows, 1, R.id.tv_item1));
    }

    @Test
    public void scanWithTheCameraDeniedSaysSo() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        // Denies the single camera permission asked for; the scanner must then explain that it
        // cannot scan.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogSays("未授予相机权限，无法进行扫描！"));
    }
}
