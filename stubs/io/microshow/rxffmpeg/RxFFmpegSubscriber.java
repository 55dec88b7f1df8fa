// Stand-in for RxFFmpeg (io.microshow.rxffmpeg), not served by Maven Central: runs Debian's ffmpeg/ffprobe.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives one ffmpeg run's events on the main thread: onProgress while it runs, then exactly one of
 * onFinish (exit code 0), onError (anything else) or onCancel (dispose() before the end).
 */
public abstract class RxFFmpegSubscriber {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;
    private boolean ended; // touched on the main thread only
    private Process process;

    public abstract void onFinish();

    /** @param progress percent of the input's duration; @param progressTime position reached, in ms */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    /** Stops the running ffmpeg; onCancel follows unless the run had already ended. */
    public void dispose() {
        synchronized (this) {
            if (disposed) return;
            disposed = true;
            if (process != null) process.destroy();
        }
        onMain(() -> {
            if (!ended) {
                ended = true;
                onCancel();
            }
        });
    }

    /** Called by the run's thread; false (and the process destroyed) when already disposed. */
    synchronized boolean attach(Process p) {
        process = p;
        if (disposed) p.destroy();
        return !disposed;
    }

    void postProgress(int progress, long progressTime) {
        mainHandler.post(() -> {
            if (!disposed && !ended) onProgress(progress, progressTime);
        });
    }

    /** message null = finished, else failed. */
    void postEnd(String message) {
        mainHandler.post(() -> {
            if (disposed || ended) return;
            ended = true;
            if (message == null) onFinish();
            else onError(message);
        });
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }
}
