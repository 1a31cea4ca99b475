/*
 * Draws the loaded image into a rounded-corner mask, scaled and centred. onDraw takes the bitmap
 * from the current drawable: layer 1 of a fade transition, or a plain bitmap drawable. It scales
 * the bitmap so its shorter side matches the view's height or width, paints it through the mask
 * into an offscreen bitmap, and copies that to the view; otherwise it draws normally.
 */
package com.belvomex.hubapp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class RoundedCornersImageView extends NetworkImageView {
	/**
	 * Radius for both axes of the mask's rounded corners.
	 */
	final static float mCornerRadius = 6;
	
	public RoundedCornersImageView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	Drawable d = getDrawable();

    	if (d == null) {
    		super.onDraw(canvas);
    		return;
    	}

    	BitmapDrawable bd = null;
    	if (d instanceof TransitionDrawable) {
    		bd = (BitmapDrawable)((TransitionDrawable) d).getDrawable(1);
    	}
    	else if (d instanceof BitmapDrawable) {
    		bd = (BitmapDrawable)d;
    	}
    	
        if (bd != null && bd.getBitmap() != null) {
        	float dwidth = d.getIntrinsicWidth();
        	float dheight = d.getIntrinsicHeight();	
        	boolean isLandscape = (dwidth > dheight);
        	// Long-to-short side ratio; e.g. a 400x200 image in a 100-high view scales to 200x100.
        	float scale = isLandscape? dwidth/dheight : dheight/dwidth;
			Bitmap b = Bitmap.createScaledBitmap(bd.getBitmap(),
					isLandscape? (int)(getHeight()*scale) : getWidth(),
					isLandscape? getHeight() : (int)(getWidth()*scale), true);  
			
        	Bitmap output = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        	Canvas c = new Canvas(output);

        	Paint paint = new Paint();
        	
        	Rect rect = new Rect(0, 0, getWidth(), getHeight());
        	RectF rectF = new RectF(rect);

        	paint.setAntiAlias(true);
        	c.drawARGB(0, 0, 0, 0);
        	
        	// 0xff424242
        	paint.setColor(-12434878);

        	// The opaque rounded shape is the mask; SRC_IN then keeps bitmap pixels only where it
        	// was drawn.
        	c.drawRoundRect(rectF, mCornerRadius, mCornerRadius, paint);
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        	
        	Matrix m = new Matrix();
        	// Splits overflow evenly, e.g. 200 wide in a 100-wide view shifts left 50.
        	m.postTranslate(
        			(getWidth() - b.getWidth()) * 0.5f,
        			(getHeight() - b.getHeight()) * 0.5f);
        	c.drawBitmap(b, m, paint);

        	canvas.drawBitmap(output, 0, 0, null);
        }
        else {
        	super.onDraw(canvas);
        }
    }
}
