/*
 * chatkit's RoundedImageView with one extra method that shows a solid colour as a fresh bitmap.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImRoundedImageView extends RoundedImageView {

    public ImRoundedImageView(Context context) {
        super(context);
    }

    public ImRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a new width x height bitmap filled with the given colour resource.
     */
    public void setColorFromNewBitmap(int colorResId, Integer width, Integer height) {
        // Width and height must be positive, since createBitmap throws otherwise.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // getColor turns the resource id into an ARGB value, and eraseColor fills every pixel with
        // it.
        bitmap.eraseColor(getContext().getResources().getColor(colorResId));
        setImageBitmap(bitmap);
    }
}
