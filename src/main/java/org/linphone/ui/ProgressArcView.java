/*
 * Draws a circular progress indicator: a filled disc with a ring that shows the progress sweep,
 * and a symbol in the middle. When progress reaches 100%, it draws a single glyph instead. The
 * background paint starts transparent with CLEAR mode, so by default the shapes are drawn into an
 * offscreen bitmap where they punch holes, and that bitmap is then blended onto the view. Callers
 * set progress as a 0–100 value through setPercentage, which redraws on the handler's thread, or
 * through setStartPercentage, which stores the value without redrawing.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.belribex.cti2.R;

import org.linphone.LinphoneManager;

public class ProgressArcView extends View{
	private Bitmap bitmap;
	private Canvas tempCanvas;
	private Paint paint,backgroundpaint; 
	private RectF rect,backgroundrect_border,backgroundrect;
	/**
	 * Stored as a fraction, so 50 from the setters becomes 0.5; any value of 1 or more makes
	 * onDraw show the completion glyph.
	 */
	private float percentage=0;
	private Handler mHandler=new Handler();
	private String cancelSymbol="\uf04d";

	public ProgressArcView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}
	public ProgressArcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public ProgressArcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressArcView(Context context) {
		super(context);
		init();
	}

	public void setBackgrColor(int color) {
		this.backgroundpaint.setColor(color);
		// A transparent background switches to CLEAR so the background shapes erase pixels rather
		// than paint them; onDraw then routes drawing through the offscreen bitmap.
		if(color==getResources().getColor(android.R.color.transparent))
			backgroundpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		else
			backgroundpaint.setXfermode(null);
	}

	public void setDrawColor(int color) {
		this.paint.setColor(color);
	}

	private void init() {
		 paint = new Paint();
		 paint.setColor(this.getContext().getResources().getColor(R.color.text_contrast));
		 paint.setAntiAlias(true);
		 paint.setStyle(Paint.Style.FILL);
		 // The shared typeface is applied only when it has been loaded, so the symbol strings
		 // render with it when present.
		 if(LinphoneManager.font_awesome!=null)
			 paint.setTypeface(LinphoneManager.font_awesome);

		 backgroundpaint = new Paint();
		 backgroundpaint.setColor(getResources().getColor(android.R.color.transparent));
		 backgroundpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		 backgroundpaint.setAntiAlias(true);
		 backgroundpaint.setStyle(Paint.Style.FILL);
		 if(LinphoneManager.font_awesome!=null)
			 backgroundpaint.setTypeface(LinphoneManager.font_awesome);


		 rect=new RectF();
		 backgroundrect=new RectF();
		 backgroundrect_border=new RectF();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		try {
			// The bitmap matches the view size; a failure is swallowed and leaves the previous
			// bitmap and canvas in place.
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			tempCanvas = new Canvas(bitmap);
		} catch (Exception e) {}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int pos=0;
		int maxwidth=getWidth();
		if(maxwidth>getHeight())
			maxwidth=getHeight();

		// Geometry example: with a 100 px square, the inner disc is 75 px at offset 12 and the
		// border disc is 90 px at offset 5, both centred.
		int distance=(int) (maxwidth*0.75);
		int backgrpos_x=(maxwidth-distance)/2;
		int backgrpos_y=backgrpos_x;

		int distance_border=(int) (maxwidth*0.9);
		int backgrpos_x_border=(maxwidth-distance_border)/2;
		int backgrpos_y_border=backgrpos_x_border;

		rect.set(pos, pos, pos+maxwidth, pos+maxwidth);
		backgroundpaint.setTextSize((float) (maxwidth*0.7));
		paint.setTextSize((float) (maxwidth*0.5));
		backgroundrect.set(backgrpos_x, backgrpos_y, backgrpos_x+distance,  backgrpos_y+distance);
		backgroundrect_border.set(backgrpos_x_border, backgrpos_y_border, backgrpos_x_border+ distance_border,  backgrpos_y_border+distance_border);

		Canvas c=canvas;
		// CLEAR drawn straight onto the view canvas would erase what lies beneath the view, so
		// transparent mode draws on the offscreen canvas instead.
		if(backgroundpaint.getColor()==getResources().getColor(android.R.color.transparent))
			c=tempCanvas;

		c.drawArc(rect, -90, 360, true, paint);
		// The order matters: full disc, then clear the 90% disc, then the progress wedge, then
		// clear the 75% disc. This leaves an outer rim, a ring filled only over the sweep, and an
		// empty centre; at 0.25 the wedge covers 90 degrees clockwise from the top.
		if(percentage<1){
			c.drawArc(backgroundrect_border, -90, 360, true, backgroundpaint);
			if(percentage!=0)
				c.drawArc(rect, -90, 360*percentage   , true, paint);
			c.drawArc(backgroundrect, -90, 360, true, backgroundpaint);
			c.drawText(cancelSymbol, (float) (maxwidth*0.25), (float) (maxwidth*0.725), paint);
		}
		else
			c.drawText("\uf00c", (float) (maxwidth*0.15), (float) (maxwidth*0.8), backgroundpaint);

		// The offscreen result is composited at alpha 220 of 255, so it is slightly see-through.
		if(backgroundpaint.getColor()==getResources().getColor(android.R.color.transparent)){
			Paint p=new Paint();
			p.setAlpha(220);
			canvas.drawBitmap(bitmap, 0, 0, p);
		}
	}

	public void clear(){
		percentage=0;
	}

	public void setCancelSymbol(String cancelSymbol){
		this.cancelSymbol=cancelSymbol;
	}

	public void setStartPercentage(float percentage){
		// No invalidate here, so the value only shows on the next redraw.
		this.percentage=percentage/100f;
	}
	
	public void setPercentage(final float percentage){
		// Both the update and invalidate run on the thread that built the view's Handler, so this
		// can be called from other threads.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ProgressArcView.this.percentage=percentage/100f;
				invalidate();
			}
		});
	}

}
