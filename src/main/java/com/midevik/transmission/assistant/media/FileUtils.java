/*
 * File helpers: formatFileSize turns a byte count into a B/KB/MB/GB string, getFormattedFileSize
 * chains it with getFileLength, createDirectory makes a path with mkdirs, and generateName builds
 * a timestamp plus a five-digit random suffix for new file names.
 */
package com.midevik.transmission.assistant.media;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * 文件相关
 */
public class FileUtils {
    /**
     * 格式化文件大小
     * @param length 文件大小字节值
     * @return 格式化后文件大小字符串
     */
    public static String formatFileSize(long length) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Zero returns early because "#.00" would print ".00"; otherwise two decimals are always
        // shown, so 5 gives "5.00B", 1536 gives "1.50KB" and 1048576 gives "1.00MB".
        if (length == 0) {
            return "0B";
        }

        if (length < 1024) {
            fileSizeString = df.format((double) length) + "B";
        } else if (length < 1048576) {
            fileSizeString = df.format((double) length / 1024) + "KB";
        } else if (length < 1073741824) {
            fileSizeString = df.format((double) length / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) length / 1073741824) + "GB";
        }
        //返回大小
        return fileSizeString;
    }

    /**
     * 创建目录
     * @param path 目录路径
     * @return 是否创建成功
     */
    public static boolean createDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        if (file.isFile()) {
            return file.mkdirs();
        }
        // An existing directory returns false, so false does not prove the directory is missing.
        return false;
    }

    /**
     * 根据文件获取文件大小
     * @param file 文件
     * @return 文件大小
     */
    public static long getFileLength(File file){
        try {
            long length = 0;
            // A missing file, or any failure while opening or sizing it, yields 0, so 0 cannot
            // tell an empty file from an unreadable one.
            if(file.exists()){
                try (FileInputStream fis = new FileInputStream(file)) {
                    length = fis.getChannel().size();
                }
            }
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获取文件格式化大小
     * @param file 文件
     * @return 文件格式化大小
     */
    public static String getFormattedFileSize(File file) {
        long fileSize = FileUtils.getFileLength(file);
        return FileUtils.formatFileSize(fileSize);
    }

    /**
     * 生成文件随机名称
     * @return 文件随机名称
     */
    public static String generateDefaultName() {
        return generateName("yyyyMMdd_HHmmss");
    }

    /**
     * 生成文件随机名称
     * @param datePattern 日期格式
     * @return 文件随机名称
     */
    public static String generateName(String datePattern){
        // A null or empty pattern falls back to "yyyyMMdd"; generateDefaultName passes
        // "yyyyMMdd_HHmmss".
        if (TextUtils.isEmpty(datePattern)) {
            datePattern = "yyyyMMdd";
        }
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.CHINA);
        Date date =  Calendar.getInstance().getTime();
        String fileName = format.format(date);
        // nextDouble lies in [0,1), so ran runs from 10000 to 99999 and always has five digits;
        // names made in the same second can still coincide.
        int ran = (int) (new Random().nextDouble() * 90000) + 10000;
        return fileName + "_" + ran;
    }
}
