/*
 * Stands in for the device's launcher, with Robolectric as Android's host: starts the stub game
 * server (stubs/data) and the activity Avg against it, then runs the game loop. Each dialog that
 * opens is printed with its buttons; each line read presses the button it names, "tap X Y" touches
 * the game view there, "quit" ends (Maven passes on no end of input). The game view is saved to
 * target/screen.png whenever the game waits for input.
 * Start: mvn -q test-compile exec:exec
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.torbevia.tinydungeon1.four.Avg;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	private PausedExecutorService executor=new PausedExecutorService();
	private Avg avg;
	private AlertDialog shown;

	public static void main(String[] args){
		Result result=JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(executor);
		HttpServer server=GameServer.start(0,new File("stubs/data"));
		System.setProperty("serverURL","http://127.0.0.1:"+server.getAddress().getPort()+"/");
		avg=Robolectric.buildActivity(Avg.class).setup().get();
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
		for (String line="";line!=null && !line.equals("quit") && !avg.isFinishing();line=in.readLine()){
			String[] words=line.trim().split(" +");
			if (words[0].equals("tap") && words.length==3){
				touch(MotionEvent.ACTION_DOWN,words);
				touch(MotionEvent.ACTION_UP,words);
			}
			else if (shown!=null && shown.isShowing()){
				for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE}){
					Button button=shown.getButton(which);
					if (button!=null && button.getText().toString().equals(line.trim())){
						button.performClick();
					}
				}
			}
			settle();
			if (words[0].equals("tap"))System.out.println("local flag 0: "+avg.localdata.flags.getLocalFlag(0));
			System.out.print(avg.isFinishing() ? "app closed\n" : "> ");
			System.out.flush();
		}
		server.stop(0);
	}

	private void tick(){
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the game until it waits for input (a dialog with buttons, or no download) for 30 ticks. */
	private void settle() throws Exception {
		for (int i=0,quiet=0;quiet<30 && i<3000;i++){
			tick();
			quiet=waiting() ? quiet+1 : 0;
			AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
			if (dialog!=null && dialog!=shown && dialog.isShowing() && !(dialog instanceof ProgressDialog)){
				shown=dialog;
				System.out.println("[ "+shadowOf(dialog).getMessage()+" ]");
				for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,AlertDialog.BUTTON_NEGATIVE}){
					Button button=dialog.getButton(which);
					if (button!=null && button.getText().length()>0)System.out.println("  button: "+button.getText());
				}
			}
		}
		View view=gameView();
		Bitmap bitmap=Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		FileOutputStream out=new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		out.close();
	}

	private boolean waiting(){
		return (shown!=null && shown.isShowing()) || !avg.tdownloadfiles.isBusy();
	}

	private View gameView(){
		ViewGroup layout=(ViewGroup)((ViewGroup)avg.findViewById(android.R.id.content)).getChildAt(0);
		return layout.getChildAt(0);
	}

	private void touch(int action,String[] words){
		long now=SystemClock.uptimeMillis();
		gameView().dispatchTouchEvent(MotionEvent.obtain(now,now,action,Integer.parseInt(words[1]),Integer.parseInt(words[2]),0));
		tick();
	}
}
