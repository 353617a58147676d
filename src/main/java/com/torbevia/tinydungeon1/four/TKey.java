/*
 * Keeps the last touch's status and points for the tick to read. A down sets both points, move and
 * up update only the current point, and cancel changes only the status.
 */
package com.torbevia.tinydungeon1.four;

import android.view.MotionEvent;

/**
 * Input state fed by the game view's touches and read by the screens on each tick. The status
 * stays until the next touch or clear(): 1 down, 8 move, 4 up, 7 cancel.
 */
public class TKey {
	private int status;
	private TPoint downPoint;
	private TPoint currentPoint;

	public void onTouchEvent(MotionEvent event){
		// Float coordinates are truncated to whole pixels.
		TPoint point=new TPoint((int)event.getX(),(int)event.getY());
		// Actions other than these four, such as a second finger's down or up, leave the state
		// unchanged.
		switch (event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			status=1;
			downPoint=point;
			currentPoint=point;
			break;
		case MotionEvent.ACTION_MOVE:
			status=8;
			currentPoint=point;
			break;
		case MotionEvent.ACTION_UP:
			status=4;
			currentPoint=point;
			break;
		case MotionEvent.ACTION_CANCEL:
			// The points from the earlier events are kept.
			status=7;
			break;
		}
	}

	public int getStatus(){
		return status;
	}

	public TPoint getDownPoint(){
		return downPoint;
	}

	public TPoint getCurrentPoint(){
		return currentPoint;
	}

	/**
	 * After clear, getDownPoint and getCurrentPoint give null until the next down.
	 */
	public void clear(){
		status=0;
		downPoint=null;
		currentPoint=null;
	}

	/**
	 * Touches carry no key code, so there is nothing to clear here.
	 */
	public void clearKeyCode(){
	}
}
