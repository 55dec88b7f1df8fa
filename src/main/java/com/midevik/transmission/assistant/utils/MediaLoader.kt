/*
 * Reads local images or videos from the media store on a new thread and hands the list to a
 * callback on the main thread. The two public calls differ only in the content URI and the flag,
 * and the flag also decides whether a duration column is added to the query and read back.
 */
package com.midevik.transmission.assistant.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.midevik.transmission.assistant.entity.MediaModel
import com.midevik.transmission.assistant.media.FileUtils

/**
 *  @Description: 查询本地图片或视频
 */
object MediaLoader {

    interface MediaLoadCallback {
        fun onLoaded(list: ArrayList<MediaModel>)
    }

    fun queryImages(context: Context, callback: MediaLoadCallback) {
        query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0, callback)
    }

    fun queryVideos(context: Context, callback: MediaLoadCallback) {
        query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, callback)
    }

    /**
     * Reads the rows off the main thread and delivers them on it, newest first. flag is 0 for
     * images and 2 for videos, as MediaPickerHelper sets it.
     */
    private fun query(context: Context, uri: Uri, flag: Int, callback: MediaLoadCallback) {
        // Only the application context's resolver is captured by the thread, not the passed
        // context.
        val resolver = context.applicationContext.contentResolver
        Thread {
            val list = ArrayList<MediaModel>()
            val projection = arrayListOf(
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT
            )
            if (flag == 2) projection.add(MediaStore.Video.VideoColumns.DURATION)
            // A null cursor skips the loop, so the callback still gets an empty list.
            resolver.query(uri, projection.toTypedArray(), null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val model = MediaModel()
                    // Column indexes follow the projection order: 0 path through 5 height, and 6
                    // duration only for videos.
                    model.path = cursor.getString(0)
                    model.name = cursor.getString(1)
                    model.sizeV = cursor.getLong(2)
                    model.size = FileUtils.formatFileSize(model.sizeV)
                    model.setMimeType(cursor.getString(3))
                    model.width = cursor.getInt(4)
                    model.height = cursor.getInt(5)
                    if (flag == 2) model.setDuration(cursor.getLong(6))
                    model.flag = flag
                    list.add(model)
                }
            }
            // Posting to the main looper runs the callback there, whichever thread finished the
            // query.
            Handler(Looper.getMainLooper()).post { callback.onLoaded(list) }
        }.start()
    }
}
