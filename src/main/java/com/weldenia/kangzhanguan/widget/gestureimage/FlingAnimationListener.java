/*
 * Callbacks from FlingAnimation: a displacement per step, then completion.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

public interface FlingAnimationListener
{
	void onMove(float dx, float dy);
	
	void onComplete();
}
