/*
 * MediaStore helpers: remove a video row by file path, have the media scanner index a file, and
 * format millisecond durations as mm:ss.
 */
package com.midevik.transmission.assistant.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 多媒体相关方法
 */
public class MediaUtils {
    /**
     * 根据路径删除媒体文件
     * @param context 上下文
     * @param path 路径
     */
    public static void deleteMediaByPath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Only the external video collection is searched, matching rows whose DATA column equals
        // path exactly; image rows with that path are left alone.
        context.getContentResolver().delete(uri, MediaStore.Video.Media.DATA + "=?", new String[]{path});
    }

    /**
     * 扫描文件
     * @param context 上下文
     * @param path 文件路径
     */
    public static void scanMediaFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Once the scan finishes, the resulting content URI is also broadcast with
        // ACTION_MEDIA_SCANNER_SCAN_FILE.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, (s, uri) -> {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(uri);
            context.sendBroadcast(mediaScanIntent);
        });
    }

    /**
     * 格式化时长
     * @param duration 时长
     * @return 格式化后时长
     */
    public static String formatDuration(long duration) {
        // Milliseconds are cut to whole seconds and minutes never wrap into hours: 125999 gives
        // "02:05", 3725000 gives "62:05".
        long time = duration / 1000;
        long minute = time / 60;
        long second = time % 60;
        return String.format(Locale.CHINA, "%02d:%02d", minute, second);
    }
}
