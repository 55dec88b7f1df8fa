/*
 * Tests the media picker from launch to result. A fake MediaStore provider returns two JPEG rows.
 * A plain ComponentActivity launches the picker through PickerLauncher.start with 1, 2 and 9; the
 * second value matches the minimum of two that the toast reports. The recorded intent is built
 * into a real picker activity and its grid is clicked one cell at a time. Pressing next with zero
 * and then one selected image must toast and keep the picker open; with two it finishes. Its
 * result is then handed back to the caller by hand so the callback fills picked.
 */
package com.midevik.transmission.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.midevik.transmission.assistant.activity.PickerMediaActivity;
import com.midevik.transmission.assistant.entity.MediaModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PickerMediaTest {

    /** MediaStore with two pictures, a.jpg and b.jpg. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the caller's projection, so each add(column, value) below only fills columns
            // the picker asked for and skips the rest.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Every query returns these same two rows whatever the selection or order, each 1024
            // bytes and 4 by 3 pixels.
            for (String name : new String[]{"a.jpg", "b.jpg"}) {
                cursor.newRow().add(MediaColumns.DATA, "/sdcard/DCIM/" + name).add(MediaColumns.DISPLAY_NAME, name)
                        .add(MediaColumns.SIZE, 1024).add(MediaColumns.MIME_TYPE, "image/jpeg")
                        .add(MediaColumns.WIDTH, 4).add(MediaColumns.HEIGHT, 3);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickerReturnsTwoPickedImagesAndRefusesTooFew() {
        // Registering under the authority "media" makes MediaStore content URIs resolve to this
        // provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // Granted before launch so the picker can load straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ComponentActivity> caller = Robolectric.buildActivity(ComponentActivity.class).setup();
        ArrayList<MediaModel> picked = new ArrayList<>();
        // picked::addAll is the result callback; the list stays empty until the result is relayed
        // below.
        PickerMediaActivity.PickerLauncher.start(caller.get(), 1, 2, 9, picked::addAll);

        // The shadow only records startActivityForResult, so the picker is built by hand from the
        // captured intent.
        ShadowActivity.IntentForResult request = shadowOf(caller.get()).getNextStartedActivityForResult();
        PickerMediaActivity picker = Robolectric.buildActivity(PickerMediaActivity.class, request.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerPickerMedia);
        // Loading is asynchronous: the loop idles the main looper 20 ms at a time until two cells
        // exist or 5 s pass; after a timeout getChildAt(1) below returns null and the click
        // throws.
        for (long end = System.currentTimeMillis() + 5000; grid.getChildCount() < 2 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        View next = picker.findViewById(R.id.top_bar_right_text);
        next.performClick();
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast());
        // Cell 0 is the a.jpg row, the first row the provider returns.
        grid.getChildAt(0).performClick();
        next.performClick();
        assertEquals("最少2张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        grid.getChildAt(1).performClick();
        next.performClick();
        assertTrue(picker.isFinishing());

        // Relays the picker's result code and intent to the caller, which runs the callback that
        // fills picked.
        shadowOf(caller.get()).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals(2, picked.size());
        assertEquals("/sdcard/DCIM/a.jpg", picked.get(0).getPath());
        assertEquals("b.jpg", picked.get(1).getName());
        // The test expects flag 0 and the short upper-case type "JPEG" for a row whose MIME type
        // is "image/jpeg".
        assertEquals(0, picked.get(1).getFlag());
        assertEquals("JPEG", picked.get(1).getMimeType());
    }
}
