/*
 * Shows an image fitted to the view and lets two fingers zoom it and one finger drag it. The
 * fitted matrix becomes the starting matrix on the first pinch, and the view then switches to
 * matrix scaling. Each gesture rebuilds mMatrix from mSavedMatrix, the snapshot taken at the
 * gesture's start, rather than adding up deltas. mZoomed and mPinching decide which kind of move
 * applies.
 */
package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView shown fitted to the view; two fingers zoom it (up to 4x) and one finger drags the
 * zoomed image. Zooming back below the fitted size restores the fitted view.
 */
public class ZoomImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	/**
	 * Scratch array for reading matrix values; it is reused so touch moves allocate nothing.
	 */
	private final float[] mValues = new float[9];
	/**
	 * Scale of the fitted image, read once when zoom starts; the 4x limit and the restore check
	 * are both measured against it.
	 */
	private float mFitScale;
	private boolean mZoomed;
	private boolean mPinching;
	private float mStartX, mStartY, mStartDist, mMidX, mMidY;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image starts unzoomed, so a matrix left from the old image is never applied to it.
		resetZoom();
	}

	private void resetZoom() {
		mZoomed = false;
		mPinching = false;
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = event.getX();
			mStartY = event.getY();
			// Saves the current matrix so a later one-finger drag moves from where the image was
			// at touch-down; unzoomed, a move changes nothing.
			mSavedMatrix.set(mMatrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				if (!mZoomed) {
					// Start from the fitted image as drawn.
					mMatrix.set(getImageMatrix());
					mMatrix.getValues(mValues);
					mFitScale = mValues[Matrix.MSCALE_X];
					setScaleType(ScaleType.MATRIX);
					setImageMatrix(mMatrix);
					mZoomed = true;
				}
				mStartDist = spacing(event);
				mMidX = (event.getX(0) + event.getX(1)) / 2;
				mMidY = (event.getY(0) + event.getY(1)) / 2;
				mSavedMatrix.set(mMatrix);
				// A start spacing of 10px or less disables the pinch, which keeps the move step
				// from dividing by a near-zero distance.
				mPinching = mStartDist > 10f;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPinching && event.getPointerCount() >= 2) {
				float factor = spacing(event) / mStartDist;
				mSavedMatrix.getValues(mValues);
				float scale = mValues[Matrix.MSCALE_X] * factor;
				// Only the upper bound is clamped here; e.g. fit 0.5 gives a 2.0 cap, so a saved
				// scale of 1.6 with factor 1.5 (2.4) becomes factor 2.0/1.6 = 1.25.
				if (scale > mFitScale * MAX_ZOOM) {
					factor = mFitScale * MAX_ZOOM / mValues[Matrix.MSCALE_X];
				}
				mMatrix.set(mSavedMatrix);
				mMatrix.postScale(factor, factor, mMidX, mMidY);
				setImageMatrix(mMatrix);
			} else if (mZoomed && !mPinching) {
				mMatrix.set(mSavedMatrix);
				// The offset is always taken from the first pointer's start point, so it stays
				// absolute for the whole drag.
				mMatrix.postTranslate(event.getX() - mStartX, event.getY() - mStartY);
				setImageMatrix(mMatrix);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mPinching = false;
			mMatrix.getValues(mValues);
			// A pinch that ends at or below the fitted scale drops back to FIT_CENTER.
			if (mValues[Matrix.MSCALE_X] <= mFitScale) {
				resetZoom();
			} else {
				// The remaining finger drags from here.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				mStartX = event.getX(remaining);
				mStartY = event.getY(remaining);
				mSavedMatrix.set(mMatrix);
			}
			break;
		default:
			break;
		}
		// While zoomed, the parent (e.g. a pager) must not take the drag away.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(mZoomed);
		}
		super.onTouchEvent(event);
		// Returns true whatever super returns, so the view keeps receiving the rest of the
		// gesture.
		return true;
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
