/*
 * A mutable pair of int coordinates, which TKey fills from touches.
 */
package com.torbevia.tinydungeon1.four;

/**
 * A point on the game view, in pixels.
 */
public class TPoint {
	public int x;
	public int y;

	public TPoint(int x,int y){
		this.x=x;
		this.y=y;
	}
}
