/*
 * Extends Gallery in two ways. getChildStaticTransformation gives each child a 3D turn and depth
 * based on its distance from the centre, which the constructor enables through
 * setStaticTransformationsEnabled. setOnItemSelectedListener wraps the caller's listener to record
 * which selection was delivered while no finger was down. After every lift or cancel,
 * dispatchTouchEvent posts a check that delivers the current selection again when it differs from
 * the recorded one.
 */
package pl.polidea.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * A Gallery whose covers turn towards the centre. userIsTouching is true while a finger is down;
 * once the touch ends, the settled selection is reported to the OnItemSelectedListener again
 * unless it was already reported while no finger was down.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
    private static final int MAX_ROTATION = 50;

    public boolean userIsTouching = false;
    private OnItemSelectedListener listener;
    /**
     * The last position delivered while no finger was down, or by the post-touch check;
     * INVALID_POSITION until then.
     */
    private int reportedPosition = INVALID_POSITION;
    /**
     * One Camera is shared by every child, so each transformation saves and restores its state.
     */
    private final Camera camera = new Camera();

    public CoverFlow(Context context) {
        this(context, null);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener l) {
        listener = l;
        super.setOnItemSelectedListener(l == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made during a touch are passed on but not recorded, so the post-touch
                // check delivers the settled position again even if the listener already saw it
                // mid-drag.
                if (!userIsTouching)
                    reportedPosition = position;
                l.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                l.onNothingSelected(parent);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            userIsTouching = true;
        boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            userIsTouching = false;
            // Posted so that it runs after the Gallery has handled the up or cancel event and
            // updated its selection.
            post(() -> {
                int position = getSelectedItemPosition();
                if (listener != null && position != INVALID_POSITION && position != reportedPosition) {
                    reportedPosition = position;
                    listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
                }
            });
        }
        return handled;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // The offset is the distance from the child's centre to the gallery's centre, measured in
        // child widths. A 200-wide child at left 500 in an 800-wide gallery gives (600 - 400) /
        // 200 = 1. Math.max with 1 avoids dividing by a zero width.
        float offset = (child.getLeft() + child.getWidth() / 2f - getWidth() / 2f) / Math.max(1, child.getWidth());
        offset = Math.max(-1f, Math.min(1f, offset));
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();
        camera.save();
        // At offset 1 the child is pushed 100 units back and turned -50 degrees, while the centred
        // child at offset 0 stays flat. The clamp above caps both for distant children.
        camera.translate(0, 0, Math.abs(offset) * 100);
        camera.rotateY(-offset * MAX_ROTATION);
        camera.getMatrix(matrix);
        camera.restore();
        // The translations before and after move the pivot to the child's centre, so the child
        // turns about its own middle rather than its top-left corner.
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}
