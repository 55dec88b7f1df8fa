/*
 * Holds one media item's path, name, display strings for duration, size and type, pixel size, raw
 * size and duration numbers and a flag, and carries it between Android components as a Parcelable.
 * Duration is set once as a number and kept both raw and formatted, while the size text and the
 * numeric size are set separately. writeToParcel and the Parcel constructor handle the ten fields
 * in one fixed order, and CREATOR relies on that order to rebuild the object.
 */
package com.midevik.transmission.assistant.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.midevik.transmission.assistant.media.MediaUtils;

public class MediaModel implements Parcelable {

    /**
     * 媒体路径
     */
    private String path;

    /**
     * 文件名称
     */
    private String name;

    /**
     * 格式化后的时长
     */
    private String duration;

    /**
     * 文件大小
     */
    private String size;

    /**
     * 文件类型（大写）
     */
    private String mimeType;

    /**
     * 宽度
     */
    private int width;

    /**
     * 高度
     */
    private int height;

    /**
     * Numeric size, set only through setSizeV; nothing keeps it in step with the size text.
     */
    private long sizeV;

    /**
     * Raw value given to setDuration, stored next to its formatted form in duration.
     */
    private long durationV;

    /**
     * Carried through the parcel unchanged; this class never reads it itself.
     */
    private int flag;

    public MediaModel() {
    }

    public String getDuration() {
        return duration;
    }

    public long getDurationV() {
        return durationV;
    }

    public int getFlag() {
        return flag;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSize() {
        return size;
    }

    public long getSizeV() {
        return sizeV;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Sets both duration fields from one number, so the raw and display values stay paired; the
     * formatting itself is done by MediaUtils.formatDuration.
     */
    public void setDuration(long duration) {
        durationV = duration;
        this.duration = MediaUtils.formatDuration(duration);
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Keeps only the part after the last slash, uppercased: in "video/mp4" the slash is at 5, so
     * start is 6 and the result is "MP4". Without a slash start is 0 and the whole text is
     * uppercased; a slash only at the front gives start 1, which fails start > 1, so "/mp4"
     * becomes "/MP4". Null or empty input stores an empty string.
     */
    public void setMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            this.mimeType = "";
        } else {
            int start = mimeType.lastIndexOf("/") + 1;
            if (start > 1) {
                this.mimeType = mimeType.substring(start).toUpperCase();
            } else {
                this.mimeType = mimeType.toUpperCase();
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setSizeV(long size) {
        sizeV = size;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    //------------------------接口实现------------------------

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in the Parcel constructor exactly; adding or
        // moving a field means changing both.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(duration);
        dest.writeString(size);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(sizeV);
        dest.writeLong(durationV);
        dest.writeInt(flag);
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {

        @Override
        public MediaModel createFromParcel(Parcel source) {
            return new MediaModel(source);
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    /**
     * Used only by CREATOR; it reads the fields in the same order writeToParcel wrote them.
     */
    protected MediaModel(Parcel in) {
        path = in.readString();
        name = in.readString();
        duration = in.readString();
        size = in.readString();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        sizeV = in.readLong();
        durationV = in.readLong();
        flag = in.readInt();
    }
}
