/*
 * Draws a ring-style percentage indicator sized to the smaller side of the view and centred in it.
 * A progress value that may be set from any thread is clamped and then triggers a redraw; onDraw
 * recomputes the geometry from the view size and density on every pass.
 */
package com.gk.topdoc.user.ui.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey ring, a filled arc for the percentage and the number in the
 * middle.
 */
public class CircleProgressBar extends View {
	private static final int PROGRESS_COLOR = Color.rgb(0x2a, 0x9d, 0xe0);

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	/**
	 * Volatile because it is written off the UI thread and read in onDraw.
	 */
	private volatile int mProgress;

	public CircleProgressBar(Context context) {
		super(context);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Percent 0..100; may be called from any thread.
	 */
	public void setProgressNotInUiThread(int progress) {
		// Clamps to 0..100, so 150 shows as 100% and -5 as 0%.
		mProgress = Math.max(0, Math.min(100, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float stroke = 4 * density;
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		// Inset by the stroke width because a stroke is centred on the path. For example, a 100x60
		// view at density 2 has stroke 8 and size 60, giving an oval of x 28..72 and y 8..52.
		mOval.set(getWidth() / 2f - size / 2 + stroke, getHeight() / 2f - size / 2 + stroke,
				getWidth() / 2f + size / 2 - stroke, getHeight() / 2f + size / 2 - stroke);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.rgb(0xcc, 0xcc, 0xcc));
		canvas.drawOval(mOval, mPaint);
		mPaint.setColor(PROGRESS_COLOR);
		// Starts at 12 o'clock (-90 degrees) and sweeps clockwise; 25% sweeps 90 degrees.
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(PROGRESS_COLOR);
		mPaint.setTextSize(size / 4);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the text is centred vertically.
		canvas.drawText(mProgress + "%", getWidth() / 2f,
				getHeight() / 2f - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}
}
