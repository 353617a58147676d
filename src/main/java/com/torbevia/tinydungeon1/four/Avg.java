/*
 * Drives the game from one main-thread loop that posts tick every 33 ms until onDestroy. onCreate
 * builds the view and the parts, loads the saved state and starts the downloader. Each tick
 * advances both transfer helpers and, while it is busy, the downloader. It then steps the current
 * phase and has TCanvas draw the frame. The phase goes from download to a one-tick script step and
 * on to the choice screen, and other classes can move it through setPhase and setInitScriptTick.
 * Touches on the game view go to TKey, which the choice screen reads on its tick.
 */
package com.torbevia.tinydungeon1.four;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;

import java.util.List;

/**
 * The program: builds the game view, creates the engine's parts, runs the data download on
 * launch and then the game loop's phases. The script shows the choice screen from generalmap.txt.
 */
public class Avg extends Activity {
	/**
	 * Phase values for tick's switch; any value without a case, such as PhaseNone, does nothing
	 * until something sets another phase.
	 */
	private static final int PhaseNone=0;
	private static final int PhaseDownload=1;
	private static final int PhaseInitScript=2;
	static final int PhaseGeneralMap=33;
	static final int PhaseGeneralMapEnd=34;
	private static final int TickMillis=33; // 約30fps
	private static final String ScriptFileName="generalmap.txt";

	public Settings settings;
	public TStorage tstorage;
	public TCanvas tcanvas;
	public TMessage tMessage;
	public LocalData localdata;
	public GlobalData globaldata;
	public Authentication authentication;
	public THttp tHttp;
	public THttp2 tHttp2;
	public TDownloadFiles2 tdownloadfiles;
	public TGeneralMap tgeneralmap;
	public TKey tkey;
	public boolean debugFlag;

	private int phase;
	private boolean skipFlag;
	private boolean autoFlag;
	private int textcount;
	private View view;
	private Handler handler;

	/**
	 * The runnable reposts itself after each tick, so ticks are spaced 33 ms apart on the main
	 * looper; onDestroy removes the pending post.
	 */
	private Runnable loop=new Runnable(){
		@Override
		public void run(){
			tick();
			handler.postDelayed(this,TickMillis);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The game view is added first, so it is the layout's child 0; THttp and THttp2 get the
		// same layout.
		AbsoluteLayout layout=new AbsoluteLayout(this);
		view=new View(this){
			@Override
			protected void onDraw(Canvas canvas){
				tcanvas.render(canvas);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event){
				tkey.onTouchEvent(event);
				// Returning true claims the whole gesture, so the view keeps receiving move and up
				// after a down.
				return true;
			}
		};
		layout.addView(view,new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,0,0));
		setContentView(layout);

		// Creation order matters: globaldata must exist before loadGlobalData writes into it
		// through the Avg context, and the parts that cast the context to Avg read these fields
		// later.
		settings=new Settings();
		globaldata=new GlobalData();
		localdata=new LocalData();
		authentication=new Authentication();
		tstorage=new TStorage(this);
		tcanvas=new TCanvas(this);
		tMessage=new TMessage();
		tkey=new TKey();
		tHttp=new THttp(this,layout);
		tHttp2=new THttp2(this,layout);
		tdownloadfiles=new TDownloadFiles2(this);
		tgeneralmap=new TGeneralMap(this);

		// 前回ダウンロード済みならアップデートの確認
		tstorage.loadGlobalData();
		// downloadedFiles is 0 when nothing has been saved, so a first launch starts in
		// first-download mode and any saved nonzero value starts it in update mode.
		tdownloadfiles.start(globaldata.environment.getDownloadedFiles()!=0);
		// tick stays in this phase until the downloader stops being busy.
		phase=PhaseDownload;

		// The main looper runs tick on the UI thread, the same thread as the view, its draws and
		// the dialogs.
		handler=new Handler(Looper.getMainLooper());
		handler.post(loop);
	}

	@Override
	protected void onDestroy(){
		// Removing the pending post stops the loop before the helpers are destroyed, so no tick
		// reaches them afterwards.
		handler.removeCallbacks(loop);
		tHttp.destroy();
		tHttp2.destroy();
		super.onDestroy();
	}

	private void tick(){
		// Cycles 0 to 15: for example, 15+1 is 16, and 16&0x0f gives 0.
		textcount=(textcount+1)&0x0f;
		tHttp.tick(textcount);
		tHttp2.tick();
		// The downloader is ticked only while busy; in the download phase, its no longer being
		// busy is what ends the phase.
		if (tdownloadfiles.isBusy()){
			tdownloadfiles.tick();
		}

		switch (phase){
		case PhaseDownload:
			if (!tdownloadfiles.isBusy()){
				// 初回のダウンロードを中止したら終了する
				if (tdownloadfiles.getResult()==TDownloadFiles2.ResultCancel && globaldata.environment.getDownloadedFiles()==0){
					phase=PhaseNone;
					finish();
				}
				else{
					// A cancel after data was downloaded earlier, or any other result, goes on to
					// the script with whatever is already stored.
					setInitScriptTick();
				}
			}
			break;
		case PhaseInitScript:
			// Phase is set to None before the script runs, so a phase set during runScript is kept
			// and the script runs only once.
			phase=PhaseNone;
			runScript();
			break;
		case PhaseGeneralMap:
			tgeneralmap.tick(tkey);
			break;
		case PhaseGeneralMapEnd:
			// end runs once, and then the loop idles with phase None.
			phase=PhaseNone;
			tgeneralmap.end();
			break;
		}

		// tcanvas.tick advances the crossfade, and invalidate queues onDraw once per tick.
		tcanvas.tick();
		view.invalidate();
	}

	/**
	 * One call a line: bg,<image> / window,<x>,<y>,<argb hex> / item,<id>,<image>,<x>,<y>,<message>
	 * / disabled,<id>. Without the file nothing is shown.
	 */
	private void runScript(){
		List<String> lines=tstorage.loadText(ScriptFileName);
		// loadText gives an empty list both for a missing file and for one with only blank lines,
		// and this returns before initialize.
		if (lines.isEmpty()){
			return;
		}
		tgeneralmap.initialize();
		for (String line : lines){
			// The limit of 6 keeps commas inside an item's message: "item,1,a.png,10,20,go, then
			// stop" gives args[5] "go, then stop". Each line must have the fields its command
			// uses, parseable where numbers are read. Lines with any other first word are skipped.
			String[] args=line.split(",",6);
			if (args[0].equals("bg")){
				tgeneralmap.setBG(args[1]);
			}
			else if (args[0].equals("window")){
				// The colour is parsed through Long because "ff000000" is above the int range; the
				// cast keeps the low 32 bits, giving opaque black.
				tgeneralmap.setWindow(Integer.parseInt(args[1]),Integer.parseInt(args[2]),(int)Long.parseLong(args[3],16));
			}
			else if (args[0].equals("item")){
				tgeneralmap.setItem(Integer.parseInt(args[1]),args[2],Integer.parseInt(args[3]),Integer.parseInt(args[4]),args[5]);
			}
			else if (args[0].equals("disabled")){
				tgeneralmap.setDisabled(Integer.parseInt(args[1]));
			}
		}
		tgeneralmap.start();
	}

	public void setPhase(int phase){
		this.phase=phase;
	}

	public void setSkipFlag(boolean flag){
		skipFlag=flag;
	}

	public void setAutoFlag(boolean flag){
		autoFlag=flag;
	}

	/**
	 * The script runs on the next tick.
	 */
	public void setInitScriptTick(){
		phase=PhaseInitScript;
	}
}
