package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

public class AvgTest extends GameTest {
	@Test
	public void launchAsksForTheDataThenForTheUpdate(){
		launch();
		assertTrue(message().startsWith("ゲームを開始するのに必要なデータを"));
		assertEquals("終了",dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}
}
