/*
 * Shows a drawable through an image matrix built from one scale and one translation. Gestures,
 * flings and new drawables change those values and then pass through moveBy, which clamps them and
 * applies the matrix. Touches feed a ScaleGestureDetector and a GestureDetector: scrolling moves
 * the image, pinching zooms around the fingers' focus, a fling runs an Animation frame by frame on
 * posted runnables, and a single tap is looked up in the areas. A new touch stops any running
 * fling.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.weldenia.kangzhanguan.R;

/**
 * Shows its drawable fit-centered; drag, pinch zoom (between the fit and MAX_ZOOM times it) and
 * fling move it, never leaving an empty edge. The attribute app:areas names an integer-array of
 * x, y, width, height per area in drawable pixels; a single tap inside area n (from 1) calls
 * OnSingleTapListener.onSingleTap(n, the area's rect in view coordinates).
 */
public class GestureImageView extends ImageView {
	private static final float MAX_ZOOM = 4f;
	private static final long FRAME_MS = 16;
	private Matrix matrix = new Matrix();
	/**
	 * View pixels per drawable pixel; fit resets it to fitScale, and zoomBy keeps it between
	 * fitScale and fitScale * MAX_ZOOM.
	 */
	private float scale = 1f;
	private float fitScale = 1f;
	private float transX;
	private float transY;
	/**
	 * Intrinsic size of the last fitted drawable; fit compares against it to tell a new size from
	 * the same one.
	 */
	private int imageWidth;
	private int imageHeight;
	private int[] areas;
	private OnSingleTapListener singleTapListener;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private Animation animation;
	/**
	 * Time of the last fling frame, so each update receives the real elapsed milliseconds rather
	 * than a fixed FRAME_MS.
	 */
	private long lastFrame;
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// A true result posts the next frame. On false, or once a touch has cleared the
			// animation, the loop ends and the field is reset.
			if (animation != null && animation.update(GestureImageView.this, now - lastFrame)) {
				lastFrame = now;
				postDelayed(this, FRAME_MS);
			} else {
				animation = null;
			}
		}
	};

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GestureImageView);
			int id = a.getResourceId(R.styleable.GestureImageView_areas, 0);
			a.recycle();
			if (id != 0) {
				areas = getResources().getIntArray(id);
			}
		}
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the old position minus the new one, so they are negated to
				// move the image with the finger.
				moveBy(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				FlingAnimation fling = new FlingAnimation();
				fling.setVelocityX(velocityX);
				fling.setVelocityY(velocityY);
				fling.setListener(new FlingAnimationListener() {
					@Override
					public void onMove(float dx, float dy) {
						moveBy(dx, dy);
					}

					@Override
					public void onComplete() {
					}
				});
				animation = fling;
				lastFrame = SystemClock.uptimeMillis();
				postDelayed(frame, FRAME_MS);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// Usually returns early because the view has no size yet; onSizeChanged fits again once it
		// has one.
		fit(false);
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// keepZoom is true here, so a drawable with the same intrinsic size as the last one keeps
		// the current zoom and offset; setImageBitmap also reaches this method through ImageView.
		fit(true);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits from scratch, because fitScale depends on the view's size.
		fit(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A finger going down stops a running fling at once, so the image does not drift under
			// the new gesture.
			animation = null;
			removeCallbacks(frame);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always consumes the event, so both detectors see every event of the gesture.
		return true;
	}

	/**
	 * Fits the drawable centered; with keepZoom a drawable of the fitted size keeps the zoom.
	 */
	private void fit(boolean keepZoom) {
		Drawable d = getDrawable();
		// The super constructor may set a drawable before this class's fields exist.
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0 || (keepZoom && w == imageWidth && h == imageHeight)) {
			return;
		}
		imageWidth = w;
		imageHeight = h;
		// Example: a 2000 x 1000 drawable in a 1000 x 1000 view gives min(0.5, 1) = 0.5, so it
		// shows at 1000 x 500, and moveBy centres it with transY 250.
		fitScale = Math.min((float) getWidth() / w, (float) getHeight() / h);
		scale = fitScale;
		moveBy(0, 0);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// The product is clamped, so spreading the fingers further at MAX_ZOOM changes nothing.
		float newScale = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * factor));
		// Keeps the drawable point under the focus in place by scaling its distance from the image
		// edge by newScale / scale. Example: focus 500, transX 0, scale 1 to 2 gives 500 - 500 * 2
		// = -500.
		transX = focusX - (focusX - transX) * newScale / scale;
		transY = focusY - (focusY - transY) * newScale / scale;
		scale = newScale;
		moveBy(0, 0);
	}

	/**
	 * Moves by dx, dy, then centres a side smaller than the view and keeps a larger one covering it.
	 */
	private void moveBy(float dx, float dy) {
		float w = imageWidth * scale;
		float h = imageHeight * scale;
		// Example: a view 1000 wide and a drawable 2000 wide at scale 1 keep transX between -1000
		// and 0, so no empty edge shows.
		transX = w <= getWidth() ? (getWidth() - w) / 2 : Math.min(0, Math.max(getWidth() - w, transX + dx));
		transY = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, transY + dy));
		matrix.setScale(scale, scale);
		matrix.postTranslate(transX, transY);
		setImageMatrix(matrix);
	}

	private void tap(float x, float y) {
		if (singleTapListener == null || areas == null) {
			return;
		}
		// Reads four ints per area; a trailing group shorter than four is skipped.
		for (int i = 0; i + 3 < areas.length; i += 4) {
			RectF area = new RectF(areas[i], areas[i + 1], areas[i] + areas[i + 2], areas[i + 1] + areas[i + 3]);
			// Maps the area through the current zoom and offset, so hits match what is on screen.
			matrix.mapRect(area);
			if (area.contains(x, y)) {
				Rect rect = new Rect();
				area.round(rect);
				// Areas are numbered from 1 in array order, and where areas overlap the first one
				// containing the point wins.
				singleTapListener.onSingleTap(i / 4 + 1, rect);
				return;
			}
		}
	}

	public interface OnSingleTapListener {
		void onSingleTap(int position, Rect rect);
	}
}
