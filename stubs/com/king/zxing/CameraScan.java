// Stand-in for ZXingLite's CameraScan (com.king.zxing), not served by Maven Central: the camera is
// the PreviewView stand-in's bitmap frames, decoded with zxing core.
package com.king.zxing;

import com.google.zxing.Result;

public abstract class CameraScan {

    public interface OnScanResultCallback {
        /** Called for each decoded frame; scanning goes on whatever it returns. */
        boolean onScanResultCallback(Result result);
    }

    public abstract CameraScan setOnScanResultCallback(OnScanResultCallback callback);

    /** Starts taking frames from the preview. */
    public abstract void startCamera();
}
