/*
 * Zoom callbacks: a scale with its focus point, then completion.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

public interface ZoomAnimationListener
{
	void onZoom(float scale, float focusX, float focusY);
	
	void onComplete();
}
