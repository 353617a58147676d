/*
 * Runs the real Avg activity under Robolectric against a local game server fed from a fresh copy
 * of stubs/data. AsyncTask work is held in a paused executor, so tick controls exactly when it
 * runs. Helpers launch the app, tick until a condition holds, read and press the latest dialog,
 * and touch the game view. Each test gets its own server port, set as serverURL before launch.
 */
package com.torbevia.tinydungeon1.four;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * Runs Avg as the program starts it, against the stub game server on this machine; the game loop
 * and the transfers advance tick by tick. Graphics are painted for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTest {
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	protected PausedExecutorService executor;
	protected File data;
	protected HttpServer server;
	protected Avg avg;

	@Before
	public void startServer() throws Exception {
		// With the paused executor, background work waits for runAll instead of running on its own
		// threads.
		executor=new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		data=folder.newFolder("data");
		// skip(1) drops the root, and substring(11) strips "stubs/data/". The walk lists folders
		// before their contents, so each folder is created before its files are copied.
		for (File file : (Iterable<File>)Files.walk(new File("stubs/data").toPath()).skip(1).map(Path::toFile)::iterator){
			Files.copy(file.toPath(),new File(data,file.getPath().substring(11)).toPath());
		}
		// Port 0 lets the system pick a free port.
		server=GameServer.start(0,data);
		// Settings reads this property when it is built, so it must be set before launch.
		System.setProperty("serverURL","http://127.0.0.1:"+server.getAddress().getPort()+"/");
	}

	@After
	public void stopServer(){
		server.stop(0);
		executor.shutdown();
	}

	/** The served files: a copy of stubs/data that a test may change. */
	protected File served(String name){
		return new File(data,name);
	}

	protected File stored(String name){
		return new File(avg.tstorage.storagePath+name);
	}

	protected void assertStoredAsServed(String local,String server) throws Exception {
		assertArrayEquals(Files.readAllBytes(served(server).toPath()),Files.readAllBytes(stored(local).toPath()));
	}

	protected Avg launch(){
		// setup runs create, start and resume; tick(1) then runs the first loop pass.
		avg=Robolectric.buildActivity(Avg.class).setup().get();
		tick(1);
		return avg;
	}

	/** One game loop tick a step, with the transfers' background work. */
	protected void tick(int steps){
		for (int i=0;i<steps;i++){
			// Idling 33 ms runs the loop's pending post once, runAll runs the background work it
			// queued, and idle runs what that work posted back.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void until(BooleanSupplier done){
		// The loop is capped at 2000 ticks, and the final assert turns a condition that never
		// holds into a failure instead of a hang.
		for (int i=0;i<2000 && !done.getAsBoolean();i++){
			tick(1);
		}
		assertTrue(done.getAsBoolean());
	}

	protected AlertDialog dialog(){
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String message(){
		return shadowOf(dialog()).getMessage().toString();
	}

	protected void press(int button){
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected View gameView(){
		// The path goes content frame, AbsoluteLayout, then child 0, the game view that onCreate
		// adds first.
		return ((ViewGroup)((ViewGroup)avg.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	/** A touch on the game view, then a tick. */
	protected void touch(int action,int x,int y){
		long now=SystemClock.uptimeMillis();
		// Dispatching reaches the view's onTouchEvent and so TKey.
		gameView().dispatchTouchEvent(MotionEvent.obtain(now,now,action,x,y,0));
		tick(1);
	}

	/** A touch down and up, and the ticks that take the choice. */
	protected void tap(int x,int y){
		touch(MotionEvent.ACTION_DOWN,x,y);
		touch(MotionEvent.ACTION_UP,x,y);
		tick(2);
	}

	/** Launch, 実行 on the start dialog, and the download to its end. */
	protected Avg download(){
		launch();
		press(AlertDialog.BUTTON_POSITIVE);
		until(() -> !avg.tdownloadfiles.isBusy());
		return avg;
	}
}
