package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class TGeneralMapTest extends GameTest {
	@Test
	public void aTapOnAnItemWritesItsIdToLocalFlag0(){
		download();
		tick(2);
		tap(130,180);
		assertEquals(1,avg.localdata.flags.getLocalFlag(0));
		tap(130,100);
		assertEquals(0,avg.localdata.flags.getLocalFlag(0));
	}
}
