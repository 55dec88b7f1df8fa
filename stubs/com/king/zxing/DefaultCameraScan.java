// Stand-in for ZXingLite's DefaultCameraScan (com.king.zxing), not served by Maven Central: decodes the
// bitmaps handed to the PreviewView stand-in with zxing core.
package com.king.zxing;

import android.graphics.Bitmap;

import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class DefaultCameraScan extends CameraScan {

    private final PreviewView previewView;
    private final MultiFormatReader reader = new MultiFormatReader();
    private OnScanResultCallback callback;

    /**
     * The activity is ignored, while the library binds CameraX to its lifecycle.
     */
    public DefaultCameraScan(FragmentActivity activity, PreviewView previewView) {
        this.previewView = previewView;
    }

    @Override
    public CameraScan setOnScanResultCallback(OnScanResultCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void startCamera() {
        // Opens no camera, unlike the library; frames arrive only through the preview's setFrame.
        previewView.setFrameListener(this::analyze);
    }

    private void analyze(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            reader.reset();
        }
        OnScanResultCallback cb = callback;
        if (cb != null) cb.onScanResultCallback(result);
    }
}
