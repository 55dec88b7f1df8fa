/*
 * Moves files and contacts between two devices over plain TCP sockets, using static state shared
 * by the sending and receiving sides. For each file the sender opens two connections to port 9999:
 * the first carries the file name and the second the raw bytes. The batch ends with a connection
 * that carries only the completion text, and contacts travel on one connection as a header line
 * followed by JSON. Each call to receive handles one such message, blocking in accept, and reports
 * by appending to log, setting status and posting ReceiveFileEvent. sendFiles walks mediaList,
 * tracks each index in statusMap and posts SendFileEvent.
 */
package com.midevik.transmission.assistant.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.midevik.transmission.assistant.App;
import com.midevik.transmission.assistant.entity.ContactsModel;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.midevik.transmission.assistant.entity.TransmissionStatusModel;
import com.midevik.transmission.assistant.entity.event.ReceiveFileEvent;
import com.midevik.transmission.assistant.entity.event.SendFileEvent;
import com.midevik.transmission.assistant.entity.event.TransmissionType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 传输工具类
 */
public class FileTransfer {

    public static int mode = 1;

    /**
     * Items to send, by index; sendFiles reads it and clears it when the batch ends, whether it
     * succeeded or failed.
     */
    public static ArrayList<MediaModel> mediaList = new ArrayList<>();

    /**
     * Latest TransmissionStatusModel for each mediaList index, replaced on every progress step and
     * cleared with the list.
     */
    public static Map<Integer, TransmissionStatusModel> statusMap = new HashMap<>();

    /**
     * When true, sendFiles shows a toast on finish or failure.
     */
    public static boolean notifySend = false;

    /**
     * The hh pattern is the 12-hour clock, and with no AM/PM marker a log time such as 03:10:00
     * can mean either half of the day.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss", Locale.CHINA);

    /**
     * Address that sendFiles and sendContactsHeader connect to; sendFiles resets it to an empty
     * string after each batch.
     */
    public static String remoteHost;

    /**
     * 0未开始 1传输中 2传输完成 3异常
     */
    public static int status = 0;

    /**
     * Running receive log; each text appended here is also posted as a ReceiveFileEvent.
     */
    public static StringBuffer log = new StringBuffer();

    public static boolean notifyReceive = false;

    /**
     * Bound on the first call to receive and reused by later calls, so every message arrives on
     * the same port.
     */
    public static ServerSocket serverSocket;

    /**
     * Cleared together with serverSocket when receive finds the server socket closed; this class
     * never sets it to true.
     */
    public static boolean receiving;

    /**
     * 接收文件或联系人
     */
    public static void receive() {
        //从9999向下寻找可用端口
        if (serverSocket == null) {
            // Tries ports 9999 down to 9001 and keeps the first that binds, printing each failure.
            // If none binds, serverSocket stays null and the accept below throws into the catch,
            // which reports a failed receive.
            for (int i = 9999; i > 9000; i--) {
                try {
                    serverSocket = new ServerSocket(i);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Socket socket = serverSocket.accept();
            InputStream inputStream = socket.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            //文件名 或 发送完成 或 联系人
            String name = reader.readLine();
            // A connection closed before any text gives a null name, and the first equals call
            // then throws into the catch as a failure.
            String contacts = "";
            // The sender writes "联系人\n\r" before the JSON. readLine stops at the \n, the single
            // read consumes the \r, and the next readLine returns the JSON, which therefore has to
            // sit on one line. Without that read, readLine would return the lone \r as an empty
            // line.
            if (name.equals("联系人")) {
                if (reader.read() != -1) {
                    contacts = reader.readLine();
                }
            }
            // The first connection is closed before its text is acted on; for a file name, the
            // bytes come on a second connection accepted further down.
            reader.close();
            inputStreamReader.close();
            inputStream.close();
            socket.close();

            // The end-of-batch text from sendFiles marks the receive as finished and touches no
            // file.
            if (name.equals("发送完成~")) {
                status = 2;
                String text = "[" + timeFormat.format(new Date()) + "] 接收完成~";
                log.append(text);
                EventBus.getDefault().post(new ReceiveFileEvent(text));
                if (notifyReceive) {
                    App.getInstance().showToast("接收完成~");
                }
            } else if (name.equals("联系人") && !TextUtils.isEmpty(contacts)) {
                status = 1;

                System.out.println("接收到联系人：" + contacts);

                String text = "[" + timeFormat.format(new Date()) + "] 正在接收联系人\n";
                log.append(text);
                EventBus.getDefault().post(new ReceiveFileEvent(text));

                //保存联系人
                HashMap<String, ArrayList<ContactsModel>> data = new Gson().fromJson(contacts, new TypeToken<HashMap<String, ArrayList<ContactsModel>>>() {
                }.getType());
                // The JSON maps each contact name to its list of phone entries. A name with a null
                // or empty list is skipped, and every other name becomes one new contact.
                Set<String> keySet = data.keySet();
                for (String key : keySet) {
                    ArrayList<ContactsModel> list = data.get(key);
                    if (list != null && list.size() > 0) {
                        String t = "[" + timeFormat.format(new Date()) + "] 正在存储联系人：" + key + "\n";
                        log.append(t);
                        EventBus.getDefault().post(new ReceiveFileEvent(t));
                        saveContacts(key, list);
                    }
                }

                status = 2;
                String textCmp = "[" + timeFormat.format(new Date()) + "] 接收完成~";
                log.append(textCmp);
                EventBus.getDefault().post(new ReceiveFileEvent(textCmp));
                if (notifyReceive) {
                    App.getInstance().showToast("接收完成~");
                }
            } else {
                status = 1;
                String t = "[" + timeFormat.format(new Date()) + "] 正在接收：" + name + "\n";
                log.append(t);
                EventBus.getDefault().post(new ReceiveFileEvent(t));

                // Waits for the sender's second connection, which carries only the file bytes and
                // ends when the sender closes it.
                Socket fileSocket = serverSocket.accept();
                InputStream fileInputStream = fileSocket.getInputStream();
                //只取文件名部分，防止写到下载目录之外
                String outPath = App.getInstance().getDownloadPath() + "/" + new File(name).getName();
                //如果目录不存在不会自动创建
                FileOutputStream fileOutputStream = new FileOutputStream(outPath, false);
                // Copies in reads of up to 1024 bytes until end of stream; the false flag above
                // overwrites any file already at outPath.
                byte[] bytes = new byte[1024];
                int len;
                while ((len = fileInputStream.read(bytes)) != -1) {
                    fileOutputStream.write(bytes, 0, len);
                }
                fileOutputStream.close();
                fileInputStream.close();
                fileSocket.close();

                String success = "[" + timeFormat.format(new Date()) + "] 接收成功：" + name + "\n";
                log.append(success);
                EventBus.getDefault().post(new ReceiveFileEvent(success));

                MediaUtils.scanMediaFile(App.getInstance(), outPath);
            }
        } catch (Exception e) {
            //服务端已关闭：结束接收循环，再次进入接收页时重新监听
            if (serverSocket != null && serverSocket.isClosed()) {
                serverSocket = null;
                receiving = false;
                return;
            }
            // Any other error, such as a null name or an unwritable path, sets status 3 and logs a
            // failure, and serverSocket is kept for the next call.
            e.printStackTrace();
            status = 3;
            String text = "[" + timeFormat.format(new Date()) + "] 接收失败！";
            log.append(text);
            EventBus.getDefault().post(new ReceiveFileEvent(text));
            System.out.println("FAIL");
            if (notifyReceive) {
                App.getInstance().showToast("接收失败！");
            }
        }
    }

    /**
     * 发送联系人
     */
    public static void sendContactsHeader(String contacts, TransferCallback callback) {
        try {
            Socket socket = new Socket(remoteHost, 9999);
            OutputStream outputStream = socket.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            // The \n\r pair between header and JSON matches the one extra read the receiver makes
            // before reading the JSON line.
            bufferedWriter.write("联系人\n\r" + contacts);
            bufferedWriter.close();
            writer.close();
            outputStream.close();
            socket.close();
            // The callback is optional. Success only means the text was written and the socket
            // closed, not that the peer stored anything.
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * 给服务端发送文件
     */
    public static void sendFiles() {
        try {
            // Index i is the key for statusMap and for every per-item SendFileEvent, so listeners
            // can map events back to mediaList positions.
            for (int i = 0; i < mediaList.size(); i++) {
                MediaModel mediaModel = mediaList.get(i);
                File file = new File(mediaModel.getPath());
                // A missing file is marked FAIL and skipped, and the rest of the batch is still
                // sent.
                if (!file.exists()) {
                    statusMap.put(i, new TransmissionStatusModel(i, TransmissionType.FAIL));
                    EventBus.getDefault().post(new SendFileEvent(i, TransmissionType.FAIL));
                    continue;
                }
                EventBus.getDefault().post(new SendFileEvent(i));

                //发送文件名
                Socket fileNameSocket = new Socket(remoteHost, 9999);
                OutputStream fileNameOutputStream = fileNameSocket.getOutputStream();
                OutputStreamWriter fileNameWriter = new OutputStreamWriter(fileNameOutputStream);
                BufferedWriter fileNameBufferedWriter = new BufferedWriter(fileNameWriter);
                // Appending "" turns a null name into the text "null". No line break is sent, so
                // the receiver's readLine ends when this socket closes.
                fileNameBufferedWriter.write(mediaModel.getName() + "");
                fileNameBufferedWriter.close();
                fileNameWriter.close();
                fileNameOutputStream.close();
                fileNameSocket.close();

                //发送文件
                Socket socket = new Socket(remoteHost, 9999);
                OutputStream outputStream = socket.getOutputStream();
                FileInputStream fileInputStream = new FileInputStream(mediaModel.getPath());
                byte bytes[] = new byte[1024];
                int len;
                long total = 0;
                while ((len = fileInputStream.read(bytes, 0, bytes.length)) != -1) {
                    outputStream.write(bytes, 0, len);
                    total += len;

                    // Progress holds the running byte count, updated and posted after each chunk
                    // of up to 1024 bytes; a 2500-byte file posts 1024, 2048 and 2500.
                    statusMap.put(i, new TransmissionStatusModel(i, TransmissionType.PROGRESS, (int) total));
                    EventBus.getDefault().post(new SendFileEvent(i));
                }
                outputStream.close();
                fileInputStream.close();
                socket.close();

                statusMap.put(i, new TransmissionStatusModel(i, TransmissionType.SUCCESS));
                EventBus.getDefault().post(new SendFileEvent(i, TransmissionType.SUCCESS));
                System.out.println("SUCCESS");

                SystemClock.sleep(500);
            }

            //发送传输完成的标志
            Socket socket = new Socket(remoteHost, 9999);
            OutputStream outputStream = socket.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(writer);
            bufferedWriter.write("发送完成~");
            bufferedWriter.close();
            writer.close();
            outputStream.close();
            socket.close();

            //全部传输成功
            EventBus.getDefault().post(new SendFileEvent(TransmissionType.SUCCESS));
            // Both outcomes clear mediaList, statusMap and remoteHost, so a new batch must set
            // them again before sendFiles is called.
            mediaList.clear();
            statusMap.clear();
            remoteHost = "";
            if (notifySend) {
                App.getInstance().showToast("发送完成~");
            }
        } catch (Exception e) {
            // Any exception stops the whole batch, so later items are not tried and get no
            // per-item event.
            e.printStackTrace();

            //传输失败
            EventBus.getDefault().post(new SendFileEvent(TransmissionType.FAIL));
            mediaList.clear();
            statusMap.clear();
            remoteHost = "";
            if (notifySend) {
                App.getInstance().showToast("发送失败！");
            }
        }
    }

    /**
     * Reports the outcome of sendContactsHeader; passing null there means no outcome is reported.
     */
    public interface TransferCallback {

        void onSuccess();

        void onFailure();
    }

    /**
     * 存储联系人
     *
     * @param name 联系人姓名
     * @param data 联系人的电话列表
     */
    private static void saveContacts(String name, ArrayList<ContactsModel> data) {
        // The first insert uses empty values to create a bare raw contact whose id links the name
        // and phone rows added next.
        ContentValues values = new ContentValues();//values承载数据往数据库添加数据

        //执行insert后会返回此联系人的ID
        long id = ContentUris.parseId(App.getInstance().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values));

        //往contentvalues添加具体值
        values.clear();//重复利用values，保存数据前先清空
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);//前面获取的联系人id赋给RAW_CONTACT_ID
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");//告诉Android这个id是联系人的姓名
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);//保存联系人姓名
        App.getInstance().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        values.clear();

        //添加电话
        for (ContactsModel model : data) {
            // Adds one phone row per model, with getContent as the number, all linked to the same
            // raw contact id.
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);//前面获取的联系人id赋给RAW_CONTACT_ID
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");//告诉Android这个id是电话
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, model.getContent());
            App.getInstance().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            values.clear();
        }
    }
}
