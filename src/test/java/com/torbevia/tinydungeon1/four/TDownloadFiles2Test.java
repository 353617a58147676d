package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class TDownloadFiles2Test extends GameTest {
	private byte[] stored(String name) throws Exception {
		return Files.readAllBytes(new File(avg.tstorage.storagePath+name).toPath());
	}

	private byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File(dataFolder(),name).toPath());
	}

	@Test
	public void firstLaunchDownloadsTheDataAndRecordsIt() throws Exception {
		download();
		assertArrayEquals(served("generalmap.txt"),stored("generalmap.txt"));
		assertArrayEquals(served("item2.png"),stored("item2.png"));
		assertArrayEquals(served("3.bg.mkh"),stored("bg.mkh"));
		assertFalse(new File(avg.tstorage.storagePath+"bonus.png").exists());
		assertEquals(TDownloadFiles2.ResultNoError,avg.tdownloadfiles.getResult());
		assertEquals(1,avg.getSharedPreferences("globaldata",0).getInt("downloadedFiles",0));
		assertFalse(dialog().isShowing());
	}
}
