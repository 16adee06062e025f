/*
 * Runs a decaying fling. Each update moves by velocity × elapsed seconds, then multiplies both
 * velocities by factor (default 0.95). It reports each step to the listener and stops once either
 * axis falls to 10 or below.
 */
package com.weldenia.kangzhanguan.widget.gestureimage;

public class FlingAnimation implements Animation
{
	private FlingAnimationListener listener;
	private float velocityX;
	private float velocityY;
	private float factor = 0.95f;
	private float threshold = 10f;

	@Override
	public boolean update(GestureImageView view, long deltaTime)
	{
		boolean active = false;

		// deltaTime is in milliseconds. Example: 1000 px/s over 16 ms moves 16 px and leaves 950
		// px/s.
		float deltaSeconds = (deltaTime / 1000f);

		float newTransX = velocityX * deltaSeconds;
		float newTransY = velocityY * deltaSeconds;
		velocityX *= factor;
		velocityY *= factor;

		// Both axes must stay above threshold to continue, so one slow axis ends the fling and
		// triggers onComplete.
		if (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold)
		{
			active = true;
		}

		if(listener != null)
		{
			listener.onMove(newTransX, newTransY);

			if (!active)
			{
				listener.onComplete();
			}
		}

		return active;
	}

	public void setVelocityX(float velocityX)
	{
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY)
	{
		this.velocityY = velocityY;
	}

	public void setFactor(float factor)
	{
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener)
	{
		this.listener = listener;
	}
}
