// Stand-in for RxFFmpeg (io.microshow.rxffmpeg), not served by Maven Central: runs Debian's ffmpeg/ffprobe.
package io.microshow.rxffmpeg;

import java.util.ArrayList;
import java.util.List;

/** An ffmpeg argument list; build() puts the program word "ffmpeg" in front. */
public class RxFFmpegCommandList {

    private final List<String> arguments = new ArrayList<>();

    public RxFFmpegCommandList() {
        arguments.add("ffmpeg");
    }

    public RxFFmpegCommandList append(String argument) {
        arguments.add(argument);
        return this;
    }

    public String[] build() {
        return arguments.toArray(new String[0]);
    }
}
