/*
 * Stand-in for SmartCropper's CropImageView (not served by any registry): shows the image to crop,
 * with the crop area set to the whole image, and cuts the image to that area. SmartCropper's native
 * edge detection is not rebuilt.
 */
package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private Bitmap mBitmap;
    private Rect mCropArea;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageToCrop(Bitmap bitmap) {
        mBitmap = bitmap;
        mCropArea = bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        setImageBitmap(bitmap);
    }

    /**
     * This cuts a plain rectangle, whereas SmartCropper warps its four crop points.
     */
    public Bitmap crop() {
        if (mBitmap == null) return null;
        return Bitmap.createBitmap(mBitmap, mCropArea.left, mCropArea.top, mCropArea.width(), mCropArea.height());
    }
}
