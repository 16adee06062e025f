/*
 * Contract for one animation step advanced by an elapsed deltaTime.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

public interface Animation
{
	boolean update(GestureImageView view, long deltaTime);
}
