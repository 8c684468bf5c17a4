package Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The SurfaceView the news video is drawn on.
 */
public class ResizeSurfaceView extends SurfaceView {

    /**
     * Adds nothing to SurfaceView; the two constructors serve code and XML inflation.
     */
    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
