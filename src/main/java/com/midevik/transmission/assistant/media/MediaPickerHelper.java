/*
 * Opens the PictureSelector gallery for images or videos from an activity or a fragment and turns
 * the chosen LocalMedia into MediaModel objects for a ResultCallback. Every selector is
 * multi-select, themed and uses the GlideImageLoader singleton, and the plain variants call the
 * "With" variants with camera and crop off. On a result, getPath picks a local path for each item,
 * content URIs are resolved through MediaStore, and items whose file does not exist are dropped.
 * Images are tagged flag 0 and videos flag 2; cancelling never reaches the callback.
 */
package com.midevik.transmission.assistant.media;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.midevik.transmission.assistant.App;
import com.midevik.transmission.assistant.R;
import com.midevik.transmission.assistant.entity.MediaModel;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择帮助类
 */
public class MediaPickerHelper {

    /**
     * 获取原始图片路径
     *
     * @param media LocalMedia
     * @return 原始图片路径
     */
    public static String getPath(LocalMedia media) {
        // Later checks win: the cut path replaces the compressed one, the original path replaces both
        // whenever isOriginal() is true, even if empty; getPath is used only when no path was found.
        String path = null;
        //if压缩过,将压缩后的路径赋值给图片
        if (!TextUtils.isEmpty(media.getCompressPath())) {
            path = media.getCompressPath();
        }
        //If裁剪过,将裁剪后的路径赋值给图片
        if (!TextUtils.isEmpty(media.getCutPath())) {
            path = media.getCutPath();
        }
        //if开启了原图功能,直接copy原图路径
        if (media.isOriginal()) {
            path = media.getOriginalPath();
        }
        if (TextUtils.isEmpty(path)) {
            // For example, an item only compressed returns its compress path, while an item with
            // isOriginal true but an empty original path falls back to getPath here.
            path = media.getPath();
        }
        // 如果图片路基以contentUri形式,则转换
        if (path != null && path.startsWith("content://media")) {
            Uri contentUri = Uri.parse(path);
            path = getPathFromUri(contentUri);
        }
        return path;
    }

    /**
     * 将PictureSelector的LocalMedia转换成MediaModel
     *
     * @param media 选中媒体
     * @return MediaModel
     */
    private static MediaModel createMediaModel(LocalMedia media, int flag) {
        // getPath must give a non-null string here, since it goes straight into the File
        // constructor.
        String path = getPath(media);
        File file = new File(path);
        // Items with no file on disk give null, which toMediaModels drops, so the returned list
        // can be shorter than the selection.
        if (file.exists()) {
            MediaModel mediaModel = new MediaModel();
            mediaModel.setPath(file.getAbsolutePath());
            mediaModel.setName(file.getName());
            // sizeV holds the raw byte count and size its formatted text, both read from the file
            // on disk rather than from the selector.
            mediaModel.setSizeV(FileUtils.getFileLength(file));
            mediaModel.setSize(FileUtils.getFormattedFileSize(file));
            // Duration, mime type and dimensions come from the selector's LocalMedia, not from the
            // file.
            mediaModel.setDuration(media.getDuration());
            mediaModel.setMimeType(media.getMimeType());
            mediaModel.setWidth(media.getWidth());
            mediaModel.setHeight(media.getHeight());
            mediaModel.setFlag(flag);
            return mediaModel;
        }
        return null;
    }

    /**
     * 将PictureSelector的LocalMedia集合转换成MediaModel集合
     * @param result 选中媒体集合
     * @param flag 标志
     * @return MediaModel集合
     */
    private static ArrayList<MediaModel> toMediaModels(List<LocalMedia> result, int flag) {
        // An empty selection gives an empty list, never null.
        ArrayList<MediaModel> list = new ArrayList<>();
        for (LocalMedia media : result) {
            MediaModel photo = MediaPickerHelper.createMediaModel(media, flag);
            if (photo != null) {
                list.add(photo);
            }
        }
        return list;
    }

    /**
     * 通过内容Uri查找文件路径
     * @param contentUri 内容Uri
     * @return 文件路径
     */
    public static String getPathFromUri(Uri contentUri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            // The content resolver comes from App.getInstance, so no caller Context is needed;
            // only the DATA column is asked for.
            cursor = App.getInstance().getContentResolver().query(contentUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read, taken as the file path for the URI.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor whether reading returns normally or
                // throws.
                cursor.close();
            }
        }
    }

    /**
     * 选择图片
     * @param activity Activity
     * @param maxSelectNum 最大选择数量
     * @param callback 回调
     */
    public static void selectImage(Activity activity, int maxSelectNum, ResultCallback callback) {
        // Camera and crop are both turned off for this plain variant.
        MediaPickerHelper.selectImageWith(activity, false, false,
                maxSelectNum, callback);
    }

    /**
     * 选择图片，可配置
     * @param activity Activity
     * @param isShowCamera     是否显示拍照
     * @param enableCrop       是否启动裁剪
     * @param maxSelectNum 最大选择数量
     * @param callback         回调
     */
    public static void selectImageWith(Activity activity, boolean isShowCamera, boolean enableCrop,
                                       int maxSelectNum, ResultCallback callback) {
        PictureSelectionModel selectionModel = PictureSelector
                .create(activity)
                .openGallery(PictureMimeType.ofImage());
        selectionModel.isCamera(isShowCamera);
        selectionModel.isEnableCrop(enableCrop);
        // MULTIPLE lets the user pick up to maxSelectNum images in one go.
        selectionModel.selectionMode(PictureConfig.MULTIPLE);
        selectionModel.theme(R.style.pictureSelectStyle);
        selectionModel.maxSelectNum(maxSelectNum);
        selectionModel.imageEngine(GlideImageLoader.getInstance());
        // onResult runs when the user confirms a selection; the empty onCancel means the callback
        // is not called when the user backs out.
        selectionModel.forResult(new com.luck.picture.lib.listener.OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if(callback != null) {
                    // Flag 0 marks images, so consumers can tell them from videos, which get flag
                    // 2.
                    callback.onResult(toMediaModels(result, 0));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 图片选择，Fragment中使用
     * @param fragment Fragment
     * @param maxSelectNum 最大选择数量
     * @param callback 回调
     */
    public static void selectImageFragment(Fragment fragment, int maxSelectNum, ResultCallback callback) {
        MediaPickerHelper.selectImageFragmentWith(fragment, false, false,
                maxSelectNum, callback);
    }

    /**
     * 图片选择，Fragment中使用
     * @param fragment Fragment
     * @param showCamera     是否显示拍照
     * @param cropEnabled       是否启动裁剪
     * @param maxSelectNum 最大选择数量
     * @param callback         回调
     */
    public static void selectImageFragmentWith(Fragment fragment, boolean showCamera, boolean cropEnabled,
                                               int maxSelectNum, ResultCallback callback) {
        // Same options as selectImageWith, but the selector is created for a fragment so the
        // result comes back to it.
        PictureSelectionModel selectionModel = PictureSelector
                .create(fragment)
                .openGallery(PictureMimeType.ofImage());
        selectionModel.isCamera(showCamera);
        selectionModel.isEnableCrop(cropEnabled);
        selectionModel.selectionMode(PictureConfig.MULTIPLE);
        selectionModel.theme(R.style.pictureSelectStyle);
        selectionModel.imageEngine(GlideImageLoader.getInstance());
        selectionModel.maxSelectNum(maxSelectNum);
        selectionModel.forResult(new com.luck.picture.lib.listener.OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if(callback != null) {
                    callback.onResult(toMediaModels(result, 0));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 选择视频
     * @param activity Activity
     * @param maxSelectNum 最大选择数量
     * @param maxDuration 最大时长
     * @param callback 回调
     */
    public static void selectVideo(Activity activity, int maxSelectNum, int maxDuration, ResultCallback callback) {
        MediaPickerHelper.selectVideoWith(activity, false, maxSelectNum, maxDuration, callback);
    }

    /**
     * 选择视频
     * @param activity Activity
     * @param showCamera 显示拍摄
     * @param maxSelectNum 最大选择数量
     * @param maxDuration 最大时长
     * @param callback 回调
     */
    public static void selectVideoWith(Activity activity, boolean showCamera, int maxSelectNum, int maxDuration, ResultCallback callback) {
        PictureSelectionModel selectionModel = PictureSelector.create(activity)
                .openGallery(PictureMimeType.ofVideo());
        selectionModel.isCamera(showCamera);
        selectionModel.selectionMode(PictureConfig.MULTIPLE);
        selectionModel.theme(R.style.pictureSelectStyle);
        // Both the video limit and the general limit are set to maxSelectNum, so whichever the
        // selector checks caps at the same count.
        selectionModel.maxVideoSelectNum(maxSelectNum);
        selectionModel.maxSelectNum(maxSelectNum);
        // maxDuration is passed only to recordVideoSecond; existing videos are not filtered by
        // length here.
        selectionModel.recordVideoSecond(maxDuration);
        selectionModel.imageEngine(GlideImageLoader.getInstance());
        selectionModel.forResult(new com.luck.picture.lib.listener.OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if(callback != null) {
                    // Flag 2 marks videos, so consumers can tell them from images with flag 0.
                    callback.onResult(toMediaModels(result, 2));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 选择视频，在Fragment中使用
     * @param fragment Fragment
     * @param maxSelectNum 最大选择数量
     * @param maxDuration 最大时长
     * @param callback 回调
     */
    public static void selectVideoFragment(Fragment fragment, int maxSelectNum, int maxDuration, ResultCallback callback) {
        MediaPickerHelper.selectVideoFragmentWith(fragment, false, maxSelectNum, maxDuration, callback);
    }

    /**
     * 选择视频，在Fragment中使用
     * @param fragment Fragment
     * @param showCamera 显示拍摄
     * @param maxSelectNum 最大选择数量
     * @param maxDuration 最大时长
     * @param callback 回调
     */
    public static void selectVideoFragmentWith(Fragment fragment, boolean showCamera, int maxSelectNum, int maxDuration, ResultCallback callback) {
        // Same as selectVideoWith, but the selector is created for a fragment.
        PictureSelectionModel selectionModel = PictureSelector.create(fragment)
                .openGallery(PictureMimeType.ofVideo());
        selectionModel.isCamera(showCamera);
        selectionModel.selectionMode(PictureConfig.MULTIPLE);
        selectionModel.theme(R.style.pictureSelectStyle);
        selectionModel.maxVideoSelectNum(maxSelectNum);
        selectionModel.maxSelectNum(maxSelectNum);
        selectionModel.recordVideoSecond(maxDuration);
        selectionModel.imageEngine(GlideImageLoader.getInstance());
        selectionModel.forResult(new com.luck.picture.lib.listener.OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                if(callback != null) {
                    callback.onResult(toMediaModels(result, 2));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 选择回调
     */
    public interface ResultCallback {
        /**
         * list holds only items whose file exists, so it may be empty.
         */
        void onResult(ArrayList<MediaModel> list);
    }
}
