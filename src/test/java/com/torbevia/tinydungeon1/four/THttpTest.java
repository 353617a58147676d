/*
 * Drives THttp directly after launch, one transfer at a time, through the game loop's ticks. It
 * checks what each mode leaves in storage, in a pack or in the text cache. It also checks how a
 * failure shows a retry dialog or fails silently, and how a cancel during connection ends a
 * transfer.
 */
package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;

public class THttpTest extends GameTest {
	/** Launch, with the start dialog put aside. */
	private void start(){
		launch();
		// The dialog is dismissed so that transfer's wait doesn't end at once on the showing start
		// dialog.
		dialog().dismiss();
	}

	private void transfer(Runnable call){
		call.run();
		// The wait stops at a retry dialog as well as when the transfer ends, so a failing
		// transfer can be answered.
		until(() -> !avg.tHttp.isBusy() || dialog().isShowing());
	}

	@Test
	public void aTransferRunsThroughTheGameLoop() throws Exception {
		start();
		transfer(() -> avg.tHttp.execute("generalmap.txt","save"));
		assertFalse(avg.tHttp.isBusy());
		assertEquals(THttp.StatusNoError,avg.tHttp.getErrorStatus());
		assertStoredAsServed("generalmap.txt","generalmap.txt");
	}

	@Test
	public void eachModeLeavesItsResult() throws Exception {
		start();
		// With the last argument false, a failure shows no dialog, as the later none.txt case
		// shows.
		transfer(() -> avg.tHttp.execute("item0.png","direct",false));
		assertStoredAsServed("item0.png","item0.png");

		// The header must be in storage for the pack's data to be reachable once bg.mkp arrives.
		Files.copy(served("3.bg.mkh").toPath(),stored("bg.mkh").toPath());
		assertNull(avg.tstorage.loadImage("title.png"));
		transfer(() -> avg.tHttp.execute("bg.mkp","pack",false));
		assertNotNull(avg.tstorage.loadImage("title.png"));

		// An empty mode leaves the text only in the cache.
		transfer(() -> avg.tHttp.execute("generalmap.txt","",false));
		assertEquals(Files.readAllLines(served("generalmap.txt").toPath()),avg.tstorage.loadTextCache("generalmap.txt"));
	}

	@Test
	public void theCgisPostAndAskForTheVersionsList() throws Exception {
		start();
		transfer(() -> avg.tHttp.executeCgi2("answer","",false));
		assertEquals(Arrays.asList("post data test"),avg.tstorage.loadTextCache("answer"));

		transfer(() -> avg.tHttp.executeCgi("list.txt","listbuy","",false));
		assertEquals(Files.readAllLines(served("listbuy/list.txt").toPath()),avg.tstorage.loadTextCache("list.txt"));
	}

	@Test
	public void aFailedTransferAsksToRetryOrCancel() throws Exception {
		start();
		transfer(() -> avg.tHttp.execute("late.txt","save"));
		assertEquals("データがダウンロードできませんでした",message());
		Files.write(served("late.txt").toPath(),"late".getBytes());
		press(AlertDialog.BUTTON_POSITIVE);
		transfer(() -> {});
		assertEquals(THttp.StatusNoError,avg.tHttp.getErrorStatus());
		assertEquals("late",new String(Files.readAllBytes(stored("late.txt").toPath())));

		// With the last argument true, the failed request shows the retry dialog, and its negative
		// button ends the transfer as cancelled.
		transfer(() -> avg.tHttp.executeCgi("none.txt","listtry","",true));
		press(AlertDialog.BUTTON_NEGATIVE);
		tick(1);
		assertFalse(avg.tHttp.isBusy());
		assertEquals(THttp.StatusCancel,avg.tHttp.getErrorStatus());

		AlertDialog cancelled=dialog();
		// With false, the failure ends as StatusError and no new dialog opens, so the latest
		// dialog is still the cancelled one.
		transfer(() -> avg.tHttp.execute("none.txt","save",false));
		assertFalse(avg.tHttp.isBusy());
		assertEquals(THttp.StatusError,avg.tHttp.getErrorStatus());
		assertSame(cancelled,dialog());

		// the caller's cancel while it connects ends the transfer as cancelled, and the stored file stays
		server.createContext("/late.txt",exchange -> {
			avg.tHttp.cancel(false);
			// -1 tells HttpServer that the response has no body.
			exchange.sendResponseHeaders(200,-1);
			exchange.close();
		});
		transfer(() -> avg.tHttp.execute("late.txt","save",false));
		assertEquals(THttp.StatusCancel,avg.tHttp.getErrorStatus());
		assertEquals("late",new String(Files.readAllBytes(stored("late.txt").toPath())));
	}
}
