/*
 * Checks the choice screen that the downloaded generalmap.txt builds: a tap writes the chosen
 * item's id to local flag 0, and a touch down focuses an item. The checks work on taps and on the
 * pixels of frames drawn through the real view.
 */
package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Test;

public class TGeneralMapTest extends GameTest {
	private static final int Normal=0xff505060;
	private static final int Focused=0xfff0a020;
	private static final int WindowColor=0xffffff80;

	/**
	 * The view's draw calls onDraw and so TCanvas.render, giving a real frame.
	 */
	private Bitmap screen(){
		Bitmap bitmap=Bitmap.createBitmap(gameView().getWidth(),gameView().getHeight(),Bitmap.Config.ARGB_8888);
		gameView().draw(new Canvas(bitmap));
		return bitmap;
	}

	private boolean messageShown(Bitmap screen){
		// Scans x 20 to 299 and y 330 to 359 for any pixel of the window colour.
		for (int y=330;y<360;y++){
			for (int x=20;x<300;x++){
				if (screen.getPixel(x,y)==WindowColor)return true;
			}
		}
		return false;
	}

	@Test
	public void aTapOnAnItemWritesItsIdToLocalFlag0(){
		download();
		// Once the download ends, one tick sets the script phase and the next one runs the script.
		tick(2);
		tap(130,180);
		assertEquals(1,avg.localdata.flags.getLocalFlag(0));
		tap(130,100);
		assertEquals(0,avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void onlyTheHighestFocusedEnabledItemIsChosen(){
		download();
		tick(2);
		avg.localdata.flags.setLocalFlag(0,7);
		// The flag was preset to 7, so its staying 7 shows that neither tap chose an item.
		tap(130,260);
		tap(10,10);
		assertEquals(7,avg.localdata.flags.getLocalFlag(0));

		// setItem is called after the script has run, so the new item takes part in the next tap.
		avg.tgeneralmap.setItem(5,"item0.png",110,90,"five");
		tap(130,100);
		assertEquals(5,avg.localdata.flags.getLocalFlag(0));
	}

	@Test
	public void theFocusedItemShowsItsRightFrameAndMessage(){
		download();
		// Ten ticks outlast the eight-tick crossfade, so no fading frame remains.
		tick(10);
		Bitmap before=screen();
		assertEquals(Normal,before.getPixel(104,164));
		assertFalse(messageShown(before));

		// A down with no up focuses an item without choosing it, and TKey keeps status 1 across
		// these ticks.
		touch(MotionEvent.ACTION_DOWN,130,180);
		tick(10);
		Bitmap focused=screen();
		assertEquals(Focused,focused.getPixel(104,164));
		assertEquals(Normal,focused.getPixel(104,84));
		assertTrue(messageShown(focused));
	}
}
