// Stand-in for chatkit (com.github.stfalcon:chatkit), which is not served here: only the members the app calls.
package com.stfalcon.chatkit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners.
 */
public class RoundedImageView extends ImageView {

    private final float[] radii = new float[8];
    private final Path path = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each argument is a dimension resource id, or 0 for a square corner.
     */
    public void setCorners(int leftTop, int rightTop, int rightBottom, int leftBottom) {
        int[] ids = {leftTop, rightTop, rightBottom, leftBottom};
        for (int i = 0; i < 4; i++) {
            radii[i * 2] = radii[i * 2 + 1] = ids[i] == 0 ? 0 : getResources().getDimension(ids[i]);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
