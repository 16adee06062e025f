/*
 * Callback receiving the dx, dy displacement of each move step.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

public interface MoveAnimationListener
{
	void onMove(float dx, float dy);
}
