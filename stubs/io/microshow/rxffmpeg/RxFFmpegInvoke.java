// Stand-in for RxFFmpeg (io.microshow.rxffmpeg), not served by Maven Central: runs Debian's ffmpeg/ffprobe.
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs /usr/bin/ffmpeg and /usr/bin/ffprobe. */
public class RxFFmpegInvoke {

    /**
     * Runs the system ffmpeg and ffprobe binaries at these fixed paths, where RxFFmpeg runs the
     * ffmpeg it bundles as native code, so results depend on whatever ffmpeg is installed.
     */
    static final String FFMPEG = "/usr/bin/ffmpeg";
    static final String FFPROBE = "/usr/bin/ffprobe";
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** A run of the command (its first word "ffmpeg" names the program); it starts on subscribe. */
    public Task runCommandRxJava(String[] command) {
        // Returns a Task that offers only subscribe(RxFFmpegSubscriber), where RxFFmpeg returns an
        // RxJava Flowable; nothing runs until subscribe is called.
        return new Task(command);
    }

    /**
     * Answers "duration=2.0 s;bit_rate=51 kb/s;videostream_r_frame_rate=25 fps;" with the parts ffprobe
     * knows; "" when ffprobe cannot read the file.
     */
    public String getMediaInfo(String path) {
        StringBuilder info = new StringBuilder();
        try {
            // Asks ffprobe for only three values, so the answer holds at most the duration, the
            // bit rate and the first video stream's frame rate, fewer parts than RxFFmpeg's own
            // media info string.
            Process p = new ProcessBuilder(FFPROBE, "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=r_frame_rate:format=duration,bit_rate",
                    "-of", "default=noprint_wrappers=1", path).redirectErrorStream(true).start();
            String out = readAll(p.getInputStream());
            if (p.waitFor() != 0) return "";
            for (String line : out.split("\n")) {
                String[] kv = line.trim().split("=", 2);
                if (kv.length < 2 || kv[1].equals("N/A")) continue;
                try {
                    if (kv[0].equals("duration")) {
                        info.append("duration=").append(Double.parseDouble(kv[1])).append(" s;");
                    } else if (kv[0].equals("bit_rate")) {
                        info.append("bit_rate=").append(Math.round(Long.parseLong(kv[1]) / 1000.0)).append(" kb/s;");
                    } else if (kv[0].equals("r_frame_rate")) {
                        String[] f = kv[1].split("/");
                        double fps = Double.parseDouble(f[0]) / (f.length > 1 ? Double.parseDouble(f[1]) : 1);
                        if (fps > 0) info.append("videostream_r_frame_rate=")
                                .append(fps == Math.rint(fps) ? String.valueOf((long) fps)
                                        : String.format(Locale.ROOT, "%.2f", fps)).append(" fps;");
                    }
                } catch (NumberFormatException ignored) {
                    // leave the part out
                }
            }
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
        return info.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** ffmpeg ends its progress lines with '\r', other lines with '\n'. */
    private static String nextLine(Reader r) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = r.read()) >= 0; ) {
            if (c != '\r' && c != '\n') b.append((char) c);
            else if (b.toString().trim().length() > 0) return b.toString().trim();
            else b.setLength(0);
        }
        return b.toString().trim().length() > 0 ? b.toString().trim() : null;
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    /** What runCommandRxJava returns: subscribe starts ffmpeg on a background thread. */
    public static class Task {
        private final String[] command;

        Task(String[] command) {
            this.command = command;
        }

        public void subscribe(RxFFmpegSubscriber subscriber) {
            Thread t = new Thread(() -> run(subscriber), "rxffmpeg");
            t.setDaemon(true);
            t.start();
        }

        private void run(RxFFmpegSubscriber s) {
            List<String> args = new ArrayList<>();
            args.add(FFMPEG);
            args.add("-y");
            args.add("-nostdin");
            for (int i = 0; i < command.length; i++) {
                if (i == 0 && "ffmpeg".equals(command[0])) continue;
                args.add(command[i]);
            }
            String lastLine = "ffmpeg failed";
            try {
                Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
                if (!s.attach(p)) return;
                double duration = 0;
                Reader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                for (String text; (text = nextLine(r)) != null; ) {
                    Matcher m = DURATION.matcher(text);
                    Matcher time = TIME.matcher(text);
                    if (duration == 0 && m.find()) {
                        duration = seconds(m);
                    } else if (time.find()) {
                        double at = seconds(time);
                        int percent = duration > 0 ? (int) Math.min(100, at * 100 / duration) : 0;
                        s.postProgress(percent, (long) (at * 1000));
                        continue;
                    }
                    lastLine = text;
                }
                int code = p.waitFor();
                s.postEnd(code == 0 ? null : lastLine + " (exit " + code + ")");
            } catch (IOException e) {
                s.postEnd(String.valueOf(e.getMessage()));
            } catch (InterruptedException e) {
                s.postEnd("interrupted");
            }
        }
    }
}
