/*
 * Adapts RxFFmpeg callbacks to an FFmpegListener: onFinish becomes onSuccess, onError and
 * onProgress pass through, and onCancel becomes cancel, with the output path stored here handed to
 * onSuccess and onError. The activity is held weakly so a running command does not keep it alive,
 * and every callback is dropped once the activity has been collected or when no listener is set.
 * setListener and setOutputPath return this so both can be chained before subscribing.
 */
package com.midevik.transmission.assistant.media;

import com.midevik.transmission.assistant.base.BaseActivity;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.lang.ref.WeakReference;

/**
 * ffmpeg回调
 */
public class FFmpegSubscriber extends RxFFmpegSubscriber {
    private final WeakReference<BaseActivity> activityRef;
    private String outputPath;
    private FFmpegListener listener;

    public FFmpegSubscriber(BaseActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public FFmpegSubscriber setListener(FFmpegListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * If never set, outputPath stays null and onSuccess and onError receive null.
     */
    public FFmpegSubscriber setOutputPath(String outputPath) {
        this.outputPath = outputPath;
        return this;
    }

    @Override
    public void onCancel() {
        // The activity itself is not used here; only its still being reachable gates the call.
        BaseActivity activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.cancel();
        }
    }

    @Override
    public void onError(String message) {
        System.out.println("出错了 onError：" + message);
        BaseActivity activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.onError(message, outputPath);
        }
    }

    @Override
    public void onFinish() {
        BaseActivity activity = activityRef.get();
        if (activity != null && listener != null) {
            listener.onSuccess(outputPath);
        }
    }

    @Override
    public void onProgress(int progress, long progressTime) {
        BaseActivity activity = activityRef.get();
        if (activity != null && listener != null) {
            // Only the percentage is forwarded; progressTime is not passed on.
            listener.onProgress(progress);
        }
    }

    public interface FFmpegListener {
        void onError(String message, String outputPath);

        void onSuccess(String outputPath);

        /**
         * Both defaults only log, so listeners must implement only onError and onSuccess.
         */
        default void onProgress(int progress) {
            System.out.println("onProgress " + progress);
        }

        default void cancel() {
            System.out.println("cancel");
        }
    }
}
