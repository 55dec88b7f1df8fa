/*
 * Bitmap helpers: compressImage decodes a file, turns it upright using the EXIF angle from
 * readImageDegree, scales it, re-encodes it in the given format and quality, and writes it to the
 * target path it returns.
 */
package com.midevik.transmission.assistant.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理方法
 */
public class ImageUtils {

    /**
     * 压缩图片同时压缩尺寸
     *
     * @param sourcePath 原始图片路径
     * @param ratio      压缩比例(0.1-1)越小压缩率越大
     * @param format     压缩图片格式
     * @param quality    压缩图片质量
     * @param target     压缩完成保存路径
     * @return 压缩完成保存路径
     */
    public static String compressImage(String sourcePath, float ratio, Bitmap.CompressFormat format,
                                       int quality, String target) {
        // sourcePath must point to an image BitmapFactory can decode, since the result is used
        // without a check.
        Bitmap bm = BitmapFactory.decodeFile(sourcePath);
        // 图片旋转
        Matrix matrix = new Matrix();
        int degree = readImageDegree(sourcePath);
        // Rotation comes before scaling and createBitmap sizes the output to the transformed
        // bounds, so a 4000x3000 photo tagged 90 degrees with ratio 0.5 becomes 1500x2000; filter
        // true smooths the scaling.
        matrix.postRotate(degree);
        matrix.postScale(ratio, ratio); // 长和宽放大缩小的比例
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The encoded bytes are built in memory first and then written to the file in one call.
        bm.compress(format, quality, byteArrayOutputStream);
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(target))) {
            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            fileOutputStream.flush();
        } catch (Exception e) {
            // A failed write reaches the caller, which must not use the missing or partial file.
            throw new RuntimeException(e);
        }
        return target;
    }

    /**
     * 读取图片属性：旋转的角度
     * @param path 图片绝对路径
     * @return degree 旋转的角度
     */
    public static int readImageDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to an angle; flipped or transposed orientations, a
            // missing tag and an unreadable file all give 0, leaving the image as stored.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
}
