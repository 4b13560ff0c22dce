/*
 * Shows an image that starts fitted inside the view and centred. A two-finger pinch zooms it
 * between 1x and 4x around the pinch point, and a one-finger drag moves it. Every change goes
 * through one matrix, and apply corrects it afterwards so the image cannot leave the view. zoom
 * records the current scale so pinch steps can be clamped, and a new image or size refits from
 * scratch.
 */
package libraries;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted to the view and can be zoomed with two fingers (1x to 4x)
 * and moved with one; the image never leaves the view's edges.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f, lastX, lastY;
    private boolean panning = false;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so the total stays within 1x and 4x. Example: zoom 3 and a
                // detector factor of 2 give min(4, 6) = 4, and 4 / 3 = 1.333, so zoom ends at
                // exactly 4.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    /** Fits the image to the view, then zooms it by scale around the view's centre. */
    public void setZoom(float scale) {
        // zoom is stored even when the method returns early, so onSizeChanged applies it once the
        // view has a size.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        Drawable drawable = getDrawable();
        // setImageDrawable can run inside the ImageView constructor, before matrix is assigned. A
        // view not yet laid out, or a drawable with no intrinsic size, cannot be fitted either.
        if (matrix == null || drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0)
            return;
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // The fit is redone before scaling, so repeated calls do not compound the zoom.
        matrix.postScale(zoom, zoom, getWidth() / 2f, getHeight() / 2f);
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setZoom(1f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setZoom(zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dragging is enabled by the first finger and disabled when a second finger lands.
                // It stays off until the next gesture, so lifting one finger of a pinch does not
                // make the image jump.
                panning = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (panning) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    apply();
                }
                break;
        }
        // The last position is updated on every event, so each move shifts the image by the
        // distance since the previous event.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true keeps the whole gesture coming to this view.
        return true;
    }

    /** Keeps the image centred when smaller than the view, and against its edges otherwise. */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            // The drawable's bounds are mapped through the matrix to find where the image now
            // sits, and then one correcting translation is added.
            matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size)
            return (size - (end - start)) / 2 - start;
        // A larger image is pulled back when a gap opens at either edge. Example: start at 10
        // gives -10, which puts the left edge at 0.
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
