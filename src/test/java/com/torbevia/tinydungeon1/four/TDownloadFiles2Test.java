/*
 * Runs the whole download against the served lists and files and checks what lands in storage, the
 * result code and the saved downloadedFiles. The cases cover a first download, an update, a wrong
 * MD5, a bad list entry, a failed list, cancels and a buyer.
 */
package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

public class TDownloadFiles2Test extends GameTest {
	private int downloadedFiles(){
		// Reads the committed preference itself rather than globaldata, so it checks what was
		// saved; mode 0 is MODE_PRIVATE.
		return avg.getSharedPreferences("globaldata",0).getInt("downloadedFiles",0);
	}

	@Test
	public void firstLaunchDownloadsTheDataAndRecordsIt() throws Exception {
		download();
		for (String line : Files.readAllLines(served("listtry/list.txt").toPath())){
			String[] entry=line.split(",");
			if (!entry[0].equals("bg.mkp"))assertStoredAsServed(entry[0],entry[1]);
		}
		// The trial download leaves out bonus.png, while aBuyerGetsTheBuyList shows a buyer
		// getting it.
		assertFalse(stored("bonus.png").exists());
		assertEquals(TDownloadFiles2.ResultNoError,avg.tdownloadfiles.getResult());
		assertEquals(1,downloadedFiles());
		assertFalse(dialog().isShowing());

		// a second launch finds nothing to fetch: the server has only its lists left
		for (File file : data.listFiles())file.delete();
		download();
		assertEquals(TDownloadFiles2.ResultNoError,avg.tdownloadfiles.getResult());
	}

	@Test
	public void theUpdateCheckReplacesAStalePackAndOversizedFiles() throws Exception {
		download();
		// A header with version 2 and a single entry is older than the served 3.bg.mkh.
		Files.write(stored("bg.mkh").toPath(),"2\ntitle.png,0,270\n".getBytes());
		Files.copy(served("bg.mkp").toPath(),stored("bg.mkp").toPath());
		// Appending makes the stored item0.png longer than the served one.
		Files.write(stored("item0.png").toPath(),"more".getBytes(),StandardOpenOption.APPEND);
		download();
		assertStoredAsServed("bg.mkh","3.bg.mkh");
		assertFalse(stored("bg.mkp").exists());
		assertStoredAsServed("item0.png","item0.png");
	}

	@Test
	public void aFileWithTheWrongMD5IsFetchedAgain() throws Exception {
		byte[] good=Files.readAllBytes(served("item1.png").toPath());
		byte[] bad=good.clone();
		// Changing one byte keeps the length, so only the MD5 check can tell the bad copy from the
		// good one.
		bad[100]++;
		Files.write(served("item1.png").toPath(),bad);
		launch();
		press(AlertDialog.BUTTON_POSITIVE);
		// Waiting for the bad copy's length means it has been stored. The good bytes are restored
		// only then, so the refetch succeeds.
		until(() -> stored("item1.png").length()==good.length);
		Files.write(served("item1.png").toPath(),good);
		until(() -> !avg.tdownloadfiles.isBusy());
		assertStoredAsServed("item1.png","item1.png");
	}

	@Test
	public void aListEntryOutsideStorageIsDropped() throws Exception {
		// The stored name climbs out of storage; the result staying NoError shows that the entry
		// is skipped without failing the download.
		Files.write(served("listtry/list.txt").toPath(),"../outside.txt,generalmap.txt,188,x\n".getBytes(),StandardOpenOption.APPEND);
		download();
		assertFalse(stored("../outside.txt").exists());
		assertEquals(TDownloadFiles2.ResultNoError,avg.tdownloadfiles.getResult());
	}

	@Test
	public void aListThatFailsCanBeAskedForAgain() throws Exception {
		// Moving the list out of listtry makes the list request fail, until it is moved back for
		// the retry.
		Files.move(served("listtry/list.txt").toPath(),served("list.txt").toPath());
		launch();
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> message().equals("通信に失敗しました"));
		assertEquals("終了",dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Files.move(served("list.txt").toPath(),served("listtry/list.txt").toPath());
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> !avg.tdownloadfiles.isBusy());
		assertEquals(TDownloadFiles2.ResultNoError,avg.tdownloadfiles.getResult());
		assertTrue(stored("generalmap.txt").exists());
	}

	@Test
	public void cancellingTheFirstDownloadClosesTheApp(){
		launch();
		// Declining the start dialog with nothing downloaded sets ResultCancel, and Avg finishes
		// on its next download-phase tick.
		press(AlertDialog.BUTTON_NEGATIVE);
		tick(2);
		assertEquals(TDownloadFiles2.ResultCancel,avg.tdownloadfiles.getResult());
		assertTrue(avg.isFinishing());

		// cancelled while the first file is on its way: the transfer ends too
		launch();
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> dialog() instanceof ProgressDialog);
		// Only the main looper advances here, not the executor, so the first file's transfer is
		// still running when the dialog is cancelled.
		for (int i=0;i<200 && !avg.tHttp2.isBusy();i++)shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		dialog().cancel();
		tick(2);
		assertFalse(avg.tHttp2.isBusy());
		assertEquals("処理を中断しました",message());
		press(AlertDialog.BUTTON_POSITIVE);
		tick(2);
		assertEquals(TDownloadFiles2.ResultCancel,avg.tdownloadfiles.getResult());
		assertTrue(avg.isFinishing());
		// Nothing was saved, so the next launch would ask for the first download again.
		assertEquals(0,downloadedFiles());
	}

	@Test
	public void aBuyerGetsTheBuyList() throws Exception {
		launch();
		// bought is set after launch but before the start dialog is accepted.
		avg.authentication.bought=true;
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> !avg.tdownloadfiles.isBusy());
		assertStoredAsServed("bonus.png","bonus.png");
		assertEquals(2,downloadedFiles());
	}
}
