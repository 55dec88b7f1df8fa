/*
 * Covers the receiving side and the contacts picker. A fake contacts provider is registered under
 * ContactsContract's authority and seeded in setUp with three phone rows; two share a name, and
 * their numbers differ only by spaces. The home-screen test starts receiving, sends a file and a
 * contacts block to itself over loopback port 9999, then checks the log, the saved file and the
 * rows written back. The other tests cover the no-Wi-Fi dialog, the picker's dedup, selection and
 * send, and the retry after permissions are refused. FileTransfer's statics are shared between
 * tests, so stopReceiving closes its server socket and resets them after each one.
 */
package com.midevik.transmission.assistant;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midevik.transmission.assistant.activity.MainActivity;
import com.midevik.transmission.assistant.activity.PickerContactsActivity;
import com.midevik.transmission.assistant.activity.ScanActivity;
import com.midevik.transmission.assistant.activity.WaitingConnectionActivity;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.media.FileTransfer;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReceiveAndContactsTest {

    /** The phone's contacts in memory: inserts are kept, a query returns every row. */
    public static class Contacts extends ContentProvider {
        /**
         * Keeps every inserted row in order; the list's size after an insert becomes the id in the
         * returned URI, so ids start at 1 and the seeded rows count too.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy so later changes to the caller's object do not alter the kept row.
            rows.add(new ContentValues(values));
            // With the three seeded rows present, the next insert makes the size 4 and returns id
            // 4.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String order) {
            // Selection, arguments and order are ignored, so every row comes back; each column is
            // looked up by name, and a row without that key gives null, for example NUMBER on a
            // name row.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Contacts contacts;

    @Before
    public void setUp() {
        // One provider answers the whole ContactsContract authority, so phone, raw-contact and
        // data inserts all land in the same rows list.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The first two rows share a name and differ only by spaces in the number; the picker test
        // expects them to collapse into one entry.
        for (String[] phone : new String[][]{{"张三", "138 0000 0000"}, {"张三", "13800000000"}, {"李四", "139"}}) {
            ContentValues row = new ContentValues();
            row.put(Phone.DISPLAY_NAME, phone[0]);
            row.put(Phone.NUMBER, phone[1]);
            row.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            contacts.rows.add(row);
        }
    }

    @After
    public void stopReceiving() throws Exception {
        // After closing, the test waits until FileTransfer clears the field itself, so port 9999
        // is free before the next test binds it.
        if (FileTransfer.serverSocket != null) {
            FileTransfer.serverSocket.close();
            await(() -> FileTransfer.serverSocket == null);
        }
        // These statics live as long as the JVM, so each is reset here to keep one test's state
        // out of the next.
        FileTransfer.receiving = false;
        FileTransfer.status = 0;
        FileTransfer.log.setLength(0);
        FileTransfer.mediaList.clear();
        FileTransfer.remoteHost = null;
    }

    /**
     * Polls for up to 10 s, idling the main looper between checks so UI updates posted by
     * background threads run; on timeout the assertion fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first walk that adds root and then each descendant of the given type, in child order,
     * to found and returns that same list.
     */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    /** The view showing exactly this text in the latest dialog, or null. */
    static TextView inDialog(String text) {
        // Needs a dialog to have been shown: getLatestDialog returns null otherwise and this line
        // throws.
        for (TextView view : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            // contentEquals compares the whole text, so a view whose text only contains the string
            // does not match.
            if (text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    @Test
    public void homeReceiveSavesSentFileAndContactsAndLogsThem() throws Exception {
        // A loopback Wi-Fi address gives the receiver an address to use; without one it shows the
        // dialog checked in the next test.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(App.getInstance().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View receive = main.findViewById(R.id.receiveButton);
        // A queued media item plus a remote host count as a send in progress, so the first click
        // must toast and open nothing; the list is cleared before the second click.
        FileTransfer.mediaList.add(new MediaModel());
        FileTransfer.remoteHost = "127.0.0.1";
        receive.performClick();
        assertEquals("正在发送中，请稍后...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        FileTransfer.mediaList.clear();
        receive.performClick();
        WaitingConnectionActivity waiting = StartTest.follow(main, WaitingConnectionActivity.class);
        // The server socket is opened off the main thread, so the test polls for it before reading
        // its port.
        await(() -> FileTransfer.serverSocket != null);
        assertEquals(9999, FileTransfer.serverSocket.getLocalPort());

        MediaModel media = new MediaModel();
        media.setName("a.txt");
        media.setPath(new File(App.getInstance().getCacheDir(), "a.txt").getPath());
        try (FileOutputStream out = new FileOutputStream(media.getPath())) {
            out.write("hello".getBytes());
        }
        FileTransfer.mediaList.add(media);
        // SendTest waits for remoteHost to become empty after a send, so it is set again before
        // the contacts block is sent.
        FileTransfer.sendFiles();
        FileTransfer.remoteHost = "127.0.0.1";
        FileTransfer.sendContactsHeader("{\"张三\":[{\"name\":\"张三\",\"content\":\"13800000000\"}]}", null);

        TextView log = waiting.findViewById(R.id.A_TEXTVIEW);
        // (?s) lets . cross line breaks, so the file line, the name and the completion line must
        // appear in this order, with any text between them.
        await(() -> log.getText().toString().matches("(?s).*接收成功：a.txt.*张三.*接收完成~"));
        // The on-screen log must equal the shared FileTransfer.log buffer exactly.
        assertEquals(FileTransfer.log.toString(), log.getText().toString());
        // The received file must be saved under the app's download path with the sent name and
        // content.
        try (FileInputStream saved = new FileInputStream(new File(App.getInstance().getDownloadPath(), "a.txt"))) {
            assertEquals("hello", new String(saved.readAllBytes()));
        }
        // after the three phone rows: one raw contact (id 4), its name row, its number row
        assertEquals(6, contacts.rows.size());
        assertEquals("张三", contacts.rows.get(4).getAsString(StructuredName.GIVEN_NAME));
        assertEquals("13800000000", contacts.rows.get(5).getAsString(Phone.NUMBER));
        assertEquals(Phone.CONTENT_ITEM_TYPE, contacts.rows.get(5).getAsString(Phone.MIMETYPE));
        // The raw-contact insert made rows.size() 4, so the provider returned id 4, which the
        // number row must reference.
        assertEquals(4L, (long) contacts.rows.get(5).getAsLong(Phone.RAW_CONTACT_ID));
    }

    @Test
    public void withoutWifiAddressTheReceiverSaysSoAndCloses() {
        // No Wi-Fi address is set here, so the dialog is already up once setup returns.
        WaitingConnectionActivity waiting = Robolectric.buildActivity(WaitingConnectionActivity.class).setup().get();
        assertTrue(inDialog("请连接发送设备热点或在同一无线网络下，否则无法传输！").isShown());
        inDialog("确定").performClick();
        assertTrue(waiting.isFinishing());
        // Confirming the dialog must leave FileTransfer.receiving false as well as finish the
        // screen.
        assertFalse(FileTransfer.receiving);
    }

    @Test
    public void pickerListsNamesNeedsASelectionAndSendsIt() throws Exception {
        // Granted before creation so the picker loads contacts at once instead of asking.
        shadowOf(App.getInstance()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        PickerContactsActivity picker = Robolectric.buildActivity(PickerContactsActivity.class).setup().get();
        QMUIGroupListView list = picker.findViewById(R.id.groupListView);
        // Contacts load asynchronously; the test polls until the list has two sections.
        await(() -> list.getSectionCount() == 2);
        List<QMUICommonListItemView> rows = find(list, QMUICommonListItemView.class, new ArrayList<>());
        // Each row found is a list item view, one per distinct contact after dedup.
        assertEquals(2, rows.size()); // the spaced duplicate is dropped
        View done = picker.findViewById(R.id.top_bar_right_text);
        // After one click on every row, done must still report that no contact is chosen and start
        // nothing.
        for (View row : rows) row.performClick();
        done.performClick();
        assertEquals("请选择联系人！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivityForResult());

        (rows.get(0).getText().length() > 3 ? rows.get(0) : rows.get(1)).performClick();
        // The payload expected below holds only 张三's number, so the row chosen just above by text
        // length must be that contact's row.
        done.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        try (ServerSocket receiver = new ServerSocket(9999)) {
            shadowOf(picker).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("ipAddress", "127.0.0.1"));
            try (Socket socket = receiver.accept()) {
                assertEquals("联系人\n\r{\"张三\":[{\"name\":\"张三\",\"content\":\"13800000000\",\"mimeType\":\""
                        + Phone.CONTENT_ITEM_TYPE + "\"}]}", new String(socket.getInputStream().readAllBytes()));
            }
        }
        // The completion dialog is polled for because the send finishes off the main thread.
        await(() -> inDialog("发送完成~") != null);
    }

    @Test
    public void pickerWithoutPermissionReloadsOnReturnFromSettings() throws Exception {
        PickerContactsActivity picker = Robolectric.buildActivity(PickerContactsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, given for both requested permissions, which
        // leaves the empty view with its grant button.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        TextView grant = picker.findViewById(R.id.empty_view_button);
        assertEquals("去授权", grant.getText().toString());
        grant.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(picker).getNextStartedActivityForResult();
        // The settings screen is started with request code 1025; granting first and then returning
        // with RESULT_CANCELED must still reload the list.
        assertEquals(1025, settings.requestCode);
        shadowOf(App.getInstance()).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await(() -> ((QMUIGroupListView) picker.findViewById(R.id.groupListView)).getSectionCount() == 2);
    }
}
