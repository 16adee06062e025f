package com.weldenia.kangzhanguan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;

/**
 * A ListView with a pull-to-refresh header, its only header of its own: pulling it down past its
 * full height and releasing calls onRefresh; stopRefresh closes it again. With pull-load enabled,
 * releasing while the last row shows calls onLoadMore.
 */
public class XListView extends ListView {
	/** The header follows the finger at 1/OFFSET_RADIO of its travel. */
	private static final float OFFSET_RADIO = 1.8f;
	private View headerContainer;
	private View headerProgress;
	private TextView headerHint;
	private int headerHeight;
	private float lastY = -1;
	private boolean refreshing;
	private boolean pullLoadEnable;
	private IXListViewListener listener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		headerContainer = header.findViewById(R.id.xlistview_header_container);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		headerHeight = header.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		addHeaderView(header, null, false);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Ends a refresh: the header closes and shows its pull text again.
	 */
	public void stopRefresh() {
		refreshing = false;
		headerProgress.setVisibility(View.INVISIBLE);
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setVisibleHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
				setVisibleHeight((int) (getVisibleHeight() + deltaY / OFFSET_RADIO));
				if (!refreshing) {
					headerHint.setText(getVisibleHeight() > headerHeight
							? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				}
				setSelection(0);
				// The list drops its pending tap and long press; the pull takes this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (getVisibleHeight() > 0) {
				if (!refreshing && getVisibleHeight() > headerHeight) {
					refreshing = true;
					headerProgress.setVisibility(View.VISIBLE);
					headerHint.setText(R.string.xlistview_header_hint_loading);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				// A running refresh keeps the header open at its full height.
				if (refreshing) {
					setVisibleHeight(headerHeight);
				} else {
					setVisibleHeight(0);
				}
				return true;
			}
			if (pullLoadEnable && listener != null && getCount() > 0
					&& getLastVisiblePosition() == getCount() - 1) {
				listener.onLoadMore();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int getVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
		params.height = Math.max(height, 0);
		headerContainer.setLayoutParams(params);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
