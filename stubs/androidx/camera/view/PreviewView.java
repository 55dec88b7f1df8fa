// Stand-in for CameraX's PreviewView (androidx.camera.view), whose camera is a device: frames are
// bitmaps the test or host hands to setFrame(Bitmap), shown and passed on to the frame listener.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PreviewView extends FrameLayout {

    /** Receives each frame handed to the preview (DefaultCameraScan registers one). */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private final ImageView image;
    private FrameListener frameListener;

    public PreviewView(Context context) {
        this(context, null);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /** Shows the frame and passes it on to the frame listener, synchronously. */
    public void setFrame(Bitmap frame) {
        image.setImageBitmap(frame);
        FrameListener listener = frameListener;
        if (listener != null && frame != null) listener.onFrame(frame);
    }
}
