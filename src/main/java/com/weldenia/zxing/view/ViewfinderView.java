/*
 * On each invalidate, draws a dimmed mask around CameraManager's framing rectangle, a white border
 * inside its edges and a red line through its centre; drawViewfinder only requests that redraw.
 */
package com.weldenia.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.weldenia.zxing.camera.CameraManager;

/**
 * Lies over the camera preview: dims everything outside the framing rectangle and outlines it,
 * with a red aiming line across its middle.
 */
public final class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x99000000;
	private static final int FRAME_COLOR = 0xFFFFFFFF;
	private static final int LINE_COLOR = 0xFFFF0000;
	private static final int FRAME_WIDTH = 4;

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect();
		int width = getWidth();
		int height = getHeight();
		paint.setColor(MASK_COLOR);
		// The four mask bands do not overlap. Top and bottom span the full width, left and right
		// only the frame's height, so the translucent black falls once on each pixel.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setColor(FRAME_COLOR);
		// Each border bar is FRAME_WIDTH pixels thick and lies inside the rectangle, so the border
		// does not cover the dimmed area.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + FRAME_WIDTH, paint);
		canvas.drawRect(frame.left, frame.bottom - FRAME_WIDTH, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + FRAME_WIDTH, frame.bottom, paint);
		canvas.drawRect(frame.right - FRAME_WIDTH, frame.top, frame.right, frame.bottom, paint);
		paint.setColor(LINE_COLOR);
		// On a 1080x1920 screen the frame is (135, 555, 945, 1365), so the line runs from x 139 to
		// 941 between y 959 and 961.
		int middle = frame.centerY();
		canvas.drawRect(frame.left + FRAME_WIDTH, middle - 1, frame.right - FRAME_WIDTH,
				middle + 1, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
