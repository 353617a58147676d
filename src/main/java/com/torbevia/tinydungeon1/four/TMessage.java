/*
 * Draws text in 24-pixel anti-aliased type with one shared Paint, whose colour each call sets.
 */
package com.torbevia.tinydungeon1.four;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Message output. meswin draws text on the game view.
 */
public class TMessage {
	public MesWin meswin=new MesWin();

	public class MesWin {
		private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);

		public MesWin(){
			paint.setTextSize(24);
		}

		/**
		 * (x,y) is the top left of the text.
		 */
		public void drawChars(Canvas canvas,String text,int x,int y,int color){
			paint.setColor(color);
			// ascent is negative, so subtracting it lowers the baseline: an ascent of -22 puts the
			// baseline at y+22.
			canvas.drawText(text,x,y-paint.ascent(),paint);
		}
	}
}
