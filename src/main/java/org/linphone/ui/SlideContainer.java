/*
 * Wraps a ViewPager, which must be the first child, and renders its pages as a 3D carousel:
 * onPageScrolled gives each page a fixed Y-axis rotation and depth based on the scroll offset.
 * Drags are forwarded to the pager. At the first or last page, an outward drag is handed to the
 * global pager instead. A tap without horizontal movement left or right of centre jumps pages in
 * 150dp steps and then pauses the call through InCallFragment. The flags isIgnoreSelect and
 * isIgnorePagerClick stop the pager's own tap listener from pausing again for one second after
 * such a tap.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.linphone.InCallFragment;
import org.linphone.LinphoneActivity;

public class SlideContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;
	/**
	 * Set while the pager is dragging or settling, so onPageScrolled invalidates only then.
	 */
	boolean mNeedsRedraw = false;
	boolean isStartMove=false;
	boolean isIgnoreSelect=false;
	boolean isIgnorePagerClick=false;
	private PointF mCenter = new PointF();
	private PointF mInitialTouch = new PointF();
	private boolean isTouchDown=false;
	/**
	 * Rotates a view about the Y axis around a given centre, pushed back along Z by depth; callers
	 * pass equal from and to angles, so the transform stays fixed.
	 */
	public class Rotate3dAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterX;
		private final float mCenterY;
		private final float mDepthZ;
		private final boolean mReverse;
		private Camera mCamera;

		public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
			mDepthZ = depthZ;
			mReverse = reverse;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCamera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Angle in degrees around the y-axis of the rotation at the given time
			final float fromDegrees = mFromDegrees;
			// Linear interpolation, e.g. from 0 to 45 at time 0.5 gives 22.5 degrees.
			float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;
			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;

			final Matrix matrix = t.getMatrix();

			camera.save();
			if (mReverse) {
				camera.translate(0.0f, 0.0f, mDepthZ);
			} else {
				camera.translate(0.0f, 0.0f, mDepthZ);
			}
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Shifting to the origin before the camera matrix and back after makes the rotation
			// pivot on the centre rather than the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	public SlideContainer(Context context) {
		super(context);
		init();
	}	

	public SlideContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}	

	public SlideContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Rotated pages can extend past their bounds, so child clipping is turned off.
		this.setClipChildren(false);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	@Override
	protected void onFinishInflate() {

		try {
			// A missing or non-ViewPager first child throws here and is reported as
			// IllegalStateException.
			mPager = (ViewPager) getChildAt(0);
			mPager.setOnPageChangeListener(this);
			mPager.setOnTouchListener(new OnTouchListener(){

				float initX=0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						initX=event.getX();
						break;
					case MotionEvent.ACTION_UP:
						// A pager tap with no X movement pauses the call, unless a container tap
						// has just handled it.
						if(initX==event.getX() && !isIgnoreSelect && !isIgnorePagerClick){
							try {
								InCallFragment.instance().onPauseCall();
							} catch (Exception e) {}
						}
						break;
					}
					// Returning false leaves the event for the pager's normal handling.
					return false;
				}

			});
		} catch(Exception ex) {
			throw new IllegalStateException("The root child of SlideContainer must be a ViewPager");
		}

	}

	public ViewPager getViewPager(){
		return mPager;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		mCenter.x = w / 2f;
		mCenter.y = h / 2f;

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
			{
				this.isTouchDown=true;
				mInitialTouch.x = ev.getX();
				mInitialTouch.y = ev.getY();
				isStartMove=true;
				// The outer global pager is disabled for the whole gesture so it does not take the
				// inner drag.
				GlobalViewPager.getInstance().setPagingEnabled(false);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if(mInitialTouch.x==ev.getX() && !isIgnoreSelect){//tap without horizontal movement
					isIgnorePagerClick=true;
					float endPos=0;

					// Example at density 2 (300 px step) and width 1080: a tap at x=900 gives
					// endPos 510, change 1; a tap at 600 gives 210, change 0; a tap at 100 gives
					// -590, change -1, since the int cast truncates toward zero.
					float distance=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
					int change=0;
					if(getWidth()/2<ev.getX()){//right
						endPos=ev.getX()-(getWidth()/2)+(distance/2);
						change=(int)(endPos/distance);
					}
					else{//left
						endPos=ev.getX()-(getWidth()/2)-(distance/2);
						change=(int)(endPos/distance);
					}
					int newPos=mPager.getCurrentItem()+change;
					// Bounds use the pager's child count, not an adapter count.
					if(newPos>=0 && newPos<mPager.getChildCount()){
						isIgnoreSelect=true;
						mPager.setCurrentItem(newPos);

						// The pause runs 250 ms after the jump; isIgnoreSelect is cleared after
						// one second.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									InCallFragment.instance().onPauseCall();
								} catch (Exception e) {}
							}
						}, 250);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isIgnoreSelect=false;
							}
						}, 1000);
					}
					// This is cleared even when the target page was out of range.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							isIgnorePagerClick=false;
						}
					}, 1000);
				}
				this.isTouchDown=false;
				// Setting the outer pager to its own current item snaps it back to a resting
				// position after the gesture.
				LinphoneActivity.instance().viewPager.setCurrentItem(LinphoneActivity.instance().viewPager.getCurrentItem());
				GlobalViewPager.getInstance().setPagingEnabled(true);
				isStartMove=false;
				break;
			}
			default:
			{
				if (GlobalViewPager.getInstance() != null) {
					// A drag past either end goes to the outer pager. The first such move sends a
					// synthetic UP to end the inner drag. Returning false leaves the event
					// unconsumed; any other move keeps outer paging off.
					if ((mInitialTouch.x < ev.getX() && mPager.getCurrentItem() <= 0) || (mInitialTouch.x > ev.getX() &&  mPager.getCurrentItem() >= mPager.getChildCount()-1) ) {
						if(isStartMove && this.isTouchDown){
							ev.setAction(MotionEvent.ACTION_UP);
							mPager.dispatchTouchEvent(ev);
							isStartMove=false;
						}
						else if(GlobalViewPager.getInstance().getPagingEnabled() && !this.isTouchDown){
							this.isTouchDown=true;
							ev.setAction(MotionEvent.ACTION_DOWN);
						}
						GlobalViewPager.getInstance().setPagingEnabled(true);
						return false;
					}
					else
						GlobalViewPager.getInstance().setPagingEnabled(false);
				}
				break;
			}
			}
			// Every handled event is forwarded to the pager; any exception is logged and the event
			// counts as consumed.
			return mPager.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	private View getChildToPos(int pos) {
		return mPager.getChildAt(pos);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

		// With offset f, the current page turns f×45 degrees at depth f×100 and the next page
		// turns -(1−f)×45 at depth 100−f×100. At f=0.5, both are 22.5 degrees at depth 50.
		int itemCenterId = position;
		int itemRightId = position+1;
		View v1;
		float depth = 100.0f;
		float maxRotation = 45.0f;

		v1 = getChildToPos(itemCenterId);
		if(v1 == null){
			return;
		}
		float posFrac = positionOffset;
		if (posFrac > 1) {
			posFrac = 1.0f;
		}
		float centerX	= v1.getWidth() / 2f;
		float centerY	= v1.getHeight() / 2f;
		float rotation = (posFrac * maxRotation) ;
		depth = (posFrac * 100);
		// Fill-after keeps this fixed transform after the zero-length animation ends.
		Rotate3dAnimation rotAnim = new Rotate3dAnimation(rotation, rotation, centerX, centerY, depth, false);			
		rotAnim.setFillAfter(true); 
		v1.setAnimation(rotAnim);

		int childCount	= mPager.getChildCount();
		if (itemRightId < childCount) {
			v1 = getChildToPos(itemRightId);									
			rotation = (1 - posFrac) * -maxRotation;
			rotAnim = new Rotate3dAnimation(rotation, rotation, centerX, centerY, 100 - depth, false);			
			rotAnim.setFillAfter(true); 
			v1.setAnimation(rotAnim);			
		}

		// Pages outside the visible pair are parked at ±45 degrees and depth 100, using the centre
		// taken from the current page.
		for (int childIdx = 0; childIdx < childCount; ++childIdx) {
			if (childIdx == itemCenterId || childIdx == itemRightId) continue;

			v1	 = getChildToPos(childIdx);
			if (v1 == null) {
				continue;
			}

			if (childIdx < itemCenterId) {
				rotAnim = new Rotate3dAnimation(maxRotation, maxRotation, centerX, centerY, 100.f, false);
			}
			else {
				rotAnim = new Rotate3dAnimation(-maxRotation, -maxRotation, centerX, centerY, 100.f, false);
			}
			rotAnim.setFillAfter(true); 
			v1.setAnimation(rotAnim);
		}

		if(mNeedsRedraw)
			invalidate();
	}

	@Override
	public void onPageSelected(int pos) {
		// Reports the selected page index to the in-call screen when it exists.
		if(InCallFragment.instance()!=null)
			InCallFragment.instance().setTabNum(pos);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
	}

}
