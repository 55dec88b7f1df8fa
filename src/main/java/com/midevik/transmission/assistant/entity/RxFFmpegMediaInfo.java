/*
 * Asks RxFFmpeg for a media file's info string in the constructor and pulls the bit rate and frame
 * rate out of it, keeping the defaults of 400 and 50 for any key that is absent. The string is
 * split on ';' into key=value parts, and each value's number is taken from the text before its
 * last space.
 */
package com.midevik.transmission.assistant.entity;

import io.microshow.rxffmpeg.RxFFmpegInvoke;

public class RxFFmpegMediaInfo {

    /**
     * 比特率
     */
    private static final String BIT_RATE_TITLE = "bit_rate";

    /**
     * 帧率
     */
    private static final String FRAME_RATE_TITLE = "videostream_r_frame_rate";

    /**
     * 时长
     */
    private static final String DURATION_TITLE = "duration";

    /**
     * 路径
     */
    private final String path;

    private float bitRate = 400;

    private float frameRate = 50;

    private String duration = "00:00";

    /**
     * @param path 媒体地址
     */
    public RxFFmpegMediaInfo(String path) {
        this.path = path;
        String json = RxFFmpegInvoke.getInstance().getMediaInfo(path);
        System.out.println(json);
        String[] split = json.split(";");
        for (int i = 0; i < split.length; i++) {
            // Parts with no '=' or nothing after it split into fewer than two pieces and are
            // skipped.
            String[] temp = split[i].split("=");
            if (temp.length > 1) {
                //结果未使用，时长保持默认值
                temp[0].equals(DURATION_TITLE);
                if (temp[0].equals(BIT_RATE_TITLE)) {
                    // A part such as bit_rate=1200 kb/s yields 1200; the value needs a space,
                    // because lastIndexOf returning -1 makes substring throw.
                    bitRate = Float.parseFloat(temp[1].substring(0, temp[1].lastIndexOf(" ")));
                }
                if (temp[0].equals(FRAME_RATE_TITLE)) {
                    frameRate = Float.parseFloat(temp[1].substring(0, temp[1].lastIndexOf(" ")));
                }
            }
        }
    }

    public float getBitRate() {
        return bitRate;
    }

    public String getDuration() {
        return duration;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public String getPath() {
        return path;
    }

    public void print() {
        // Prints the three stored values to standard output.
        System.out.println("RxFFmpegMediaInfo{" +
                "bitRate=" + bitRate +
                ", frameRate=" + frameRate +
                ", duration='" + duration + '\'' +
                '}');
    }
}
