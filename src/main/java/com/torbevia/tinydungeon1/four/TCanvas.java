/*
 * Draws each frame into an off-screen bitmap sized to the view: the background, then tgeneralmap's
 * choice screen, and then copies it onto the view's canvas. setWipe snapshots that bitmap, and
 * each tick lowers the snapshot's alpha, so the old frame fades out over the new one. The context
 * must be the Avg activity, because images and the choice screen are reached through it.
 */
package com.torbevia.tinydungeon1.four;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The game view's picture: a background image or colour, the choice screen over it, and the
 * crossfade that setWipe starts from the picture shown last.
 */
public class TCanvas {
	private static final int WipeStep=32; // 8 ticks from the old picture to the new one
	private Context context;
	private Bitmap bgImage;
	private int bgColor=Color.BLACK;
	private Bitmap screen;
	private Bitmap wipe;
	private int wipeAlpha;
	private Paint paint=new Paint();

	public TCanvas(Context c){
		context=c;
	}

	public void loadBGImage(String name){
		// loadImage gives null for a missing image, and render then falls back to bgColor.
		bgImage=((Avg)context).tstorage.loadImage(name);
	}

	public void loadBGColor(int color){
		// The image is dropped so that the colour shows; otherwise an earlier image would cover
		// it.
		bgImage=null;
		bgColor=color;
	}

	/**
	 * Every type is a crossfade of the default length.
	 */
	public void setWipe(int type,Bitmap mask,int time){
		// Before the first render there is no picture, so no fade starts.
		if (screen!=null){
			// The snapshot is a copy, so later renders into screen leave it unchanged.
			wipe=screen.copy(Bitmap.Config.ARGB_8888,false);
			wipeAlpha=255;
		}
	}

	public void tick(){
		if (wipe!=null){
			// Alpha starts at 255 and drops 32 each tick: 223 after one tick, 31 after seven, and
			// -1 after eight, when the snapshot is dropped.
			wipeAlpha-=WipeStep;
			if (wipeAlpha<=0){
				wipe=null;
			}
		}
	}

	public void render(Canvas canvas){
		// A new bitmap is made on the first draw and whenever the view's size changes.
		if (screen==null || screen.getWidth()!=canvas.getWidth() || screen.getHeight()!=canvas.getHeight()){
			screen=Bitmap.createBitmap(canvas.getWidth(),canvas.getHeight(),Bitmap.Config.ARGB_8888);
		}
		Canvas c=new Canvas(screen);
		if (bgImage!=null){
			// Black goes down first so that areas the image leaves uncovered or transparent show
			// black, not the previous frame.
			c.drawColor(Color.BLACK);
			c.drawBitmap(bgImage,0,0,null);
		}
		else{
			c.drawColor(bgColor);
		}
		((Avg)context).tgeneralmap.render(c);

		canvas.drawBitmap(screen,0,0,null);
		// The snapshot is drawn over the new frame at the falling alpha.
		if (wipe!=null){
			paint.setAlpha(wipeAlpha);
			canvas.drawBitmap(wipe,0,0,paint);
		}
	}
}
