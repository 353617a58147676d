/*
 * Checks the start dialog on a first launch and after saved data, and that images are read out of
 * a pack copied into storage before launch.
 */
package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

public class AvgTest extends GameTest {
	@Test
	public void launchAsksForTheDataThenForTheUpdate(){
		launch();
		assertTrue(message().startsWith("ゲームを開始するのに必要なデータを"));
		assertEquals("終了",dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// Saving 1 before relaunching makes loadGlobalData read it, so the downloader starts in
		// update mode and its dialog offers a different negative button.
		avg.globaldata.environment.setDownloadedFiles(1);
		avg.tstorage.saveGlobalData();
		launch();
		assertTrue(message().startsWith("アップデートを確認します"));
		assertEquals("取消",dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void imagesComeFromThePacksInStorage() throws Exception {
		File storage=RuntimeEnvironment.getApplication().getFilesDir();
		// The copies come before launch because TStorage's constructor registers only the headers
		// already in storage.
		Files.copy(served("3.bg.mkh").toPath(),new File(storage,"bg.mkh").toPath());
		Files.copy(served("bg.mkp").toPath(),new File(storage,"bg.mkp").toPath());
		launch();

		assertEquals("3",avg.tstorage.getVersionPack2("bg.mkh"));
		Bitmap image=avg.tstorage.loadImage("title.png");
		assertEquals(96,image.getWidth());
		assertEquals(0xffa03090,image.getPixel(10,10));

		// Without the .mkp its length reads 0, below offset plus size, and storage has no
		// title.png file, so loadImage gives null.
		avg.tstorage.rm("bg.mkp");
		assertNull(avg.tstorage.loadImage("title.png"));
	}
}
