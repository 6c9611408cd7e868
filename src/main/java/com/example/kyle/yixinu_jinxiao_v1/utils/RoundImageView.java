/*
 * An ImageView that clips its drawing to a rounded rectangle the size of the view. draw paints an
 * opaque rounded mask into an offscreen layer, then renders the image into a second layer
 * composited with SRC_IN, so only pixels over the mask survive. rect comes from onLayout. radius
 * comes from init, scaled by density, or from setRectRadius.
 */
package com.example.kyle.yixinu_jinxiao_v1.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

    /**
     * In dp; init converts it to pixels.
     */
    private final float DEFAULT_RADIUS = 90;
    private final Paint maskPaint;
    private final Paint imagePaint;
    private final RectF rect = new RectF();
    private float radius = DEFAULT_RADIUS;

    public RoundImageView(Context paramContext) {
        super(paramContext);
        this.imagePaint = new Paint();
        this.maskPaint = new Paint();
        init();
    }

    public RoundImageView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.imagePaint = new Paint();
        this.maskPaint = new Paint();
        init();
    }


    private void init() {
        this.imagePaint.setAntiAlias(true);
        // SRC_IN keeps this layer's pixels only where the mask below is opaque.
        this.imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.imagePaint.setFilterBitmap(true);
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setColor(-1);
        this.maskPaint.setFilterBitmap(true);
        float f = getResources().getDisplayMetrics().density;
        // Example: density 2.0 turns 90 into 180 px.
        this.radius = (f * this.radius);
    }

    @Override
    public void draw(Canvas paramCanvas) {
        // Order matters. The outer layer holds the mask, and the inner one is composited onto it
        // with SRC_IN when the first restore pops it; the second restore then writes the result to
        // the canvas.
        paramCanvas.saveLayer(this.rect, this.maskPaint, Canvas.ALL_SAVE_FLAG);
        paramCanvas.drawRoundRect(this.rect,this.radius, this.radius, this.maskPaint);
        paramCanvas.saveLayer(this.rect, this.imagePaint, Canvas.ALL_SAVE_FLAG);
        super.draw(paramCanvas);
        paramCanvas.restore();
        paramCanvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();
        // Kept in the view's own coordinates, starting at 0, 0.
        rect.set(0, 0, w, h);
    }

    /**
     * 设置圆角半径，覆盖初始化的值
     * @param  p 圆角半径
     */
    public void setRectRadius(float p) {
        // Used directly as pixels, with no density scaling unlike the default.
        this.radius = p;
        invalidate();
    }
}
