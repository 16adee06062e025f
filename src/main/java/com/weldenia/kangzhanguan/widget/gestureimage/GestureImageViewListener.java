/*
 * Callbacks carrying a position, a touch point and a scale factor.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

public interface GestureImageViewListener
{
	void onPosition(float x, float y);
	
	void onTouch(float x, float y);
	
	void onScale(float scale);
}
