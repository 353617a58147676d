/*
 * Brings a local storage folder in line with a server file list through a state machine that the
 * owner drives by calling tick() again and again after start(). After a confirmation dialog, it
 * fetches list.txt through tHttp and keeps the comma-separated lines whose path stays inside the
 * storage folder. It then makes three passes over them (.mkh, .mkp, then the rest), which delete
 * oversized or outdated copies and queue entries into filesDl. Queued entries are downloaded one
 * at a time through tHttp2, checked for size and version, and hashed with MD5 on a background
 * Task. Dialog and progress-cancel listeners write the shared phase field from outside tick, and
 * isBusy() and getResult() report when the run has ended and whether it was cancelled.
 */
package com.torbevia.tinydungeon1.four;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class TDownloadFiles2 {
	public static final int ResultNoError = 0;
	public static final int ResultCancel = 1;
	private static final int PhaseNone = 0;
	private static final int PhaseStart = 1;
	private static final int PhaseGetList = 3;
	private static final int PhaseGetListWait = 4;
	private static final int PhaseFileCheckMkh = 5;
	private static final int PhaseFileCheckMkp = 6;
	private static final int PhaseFileCheckOther = 7;
	private static final int PhaseFileDownload = 8;
	private static final int PhaseFileDownloadWait = 9;
	private static final int PhaseFileCheck = 10;
	private static final int PhaseFileCheckMD5Wait = 11;
	/**
	 * tick has no case for this value, so it returns true without doing work until a dialog
	 * listener moves phase on.
	 */
	private static final int PhaseDialogWait = 99;
	private static final int PhaseCancel = 20;
	private static final int PhaseEnd = 21;
	/**
	 * Message1 is shown during the local check passes. Message0 prefixes the "i/n" counter,
	 * followed by Message2 while a file transfers and Message3 while it is verified.
	 */
	private static final String Message0 = "進行状況 ";
	private static final String Message1 = "ダウンロード済みファイルチェック中";
	private static final String Message2 = "\n通信中... ";
	private static final String Message3 = "\nファイルチェック中... ";
	private static final int ProgressAuthentication = 0;
	private static final int ProgressVersionList = 1;
	private static final int ProgressListGet = 2;
	private static final int ProgressInitializePack = 3;
	private static final int ProgressFileMessage = 4;
	private static final int ProgressFileGet = 5;
	private static final String ListFileName = "list.txt";
	private boolean checkUpdate;
	private Context context;
	/**
	 * Written by tick and by the dialog listeners; PhaseNone means idle.
	 */
	private int phase;
	private int counter;
	/**
	 * Failures for the current download, counting both transfer errors and size mismatches. It is
	 * reset after a passing MD5 check, when the retry dialog appears, and at the end of the .mkp
	 * and other passes.
	 */
	private int retry;
	/**
	 * Phase that the retry button of showErrorDialog2 and showErrorDialog3 returns to; it must be
	 * set before either dialog is shown.
	 */
	private int retryPhase;
	private int listCounter;
	/**
	 * Index into files during the check passes and into filesDl during downloads; each pass resets
	 * it to 0 when it finishes.
	 */
	private int filesCounter;
	/**
	 * Raw list lines split on commas: field 0 is the local path, 1 is passed to tHttp2.execute and
	 * checkVersion, 2 is the expected byte size and 3 is the MD5 hex.
	 */
	private List<String> files;
	private List<String> filesDl;
	/**
	 * Set in PhaseFileDownload and read by the wait, size-check and MD5 phases that follow, so it
	 * must keep describing the file in flight until that file passes.
	 */
	private String[] entry;
	private ProgressDialog progressDialog;
	private Task task;
	/**
	 * Starts as ResultNoError by Java default; only the cancel and quit paths set ResultCancel.
	 */
	private int result;
	public TDownloadFiles2(Context context){
		this.context = context;
	}
	public void initialize(boolean checkUpdate, boolean hidefirst,int step){}
	public int getResult(){return result;}
	public int getReturnPhase(){return 0;}
	/**
	 * A zero maximum is raised to 1, so a 900-byte file, which gives 900/1024 = 0 KiB, still gets
	 * a max of 1. The bar is reset to 0 on each call.
	 */
	public void setProgressMax(int value){
		if(progressDialog != null){
			if(value == 0)value = 1;
			progressDialog.setMax(value);
			progressDialog.setProgress(0);
		}
	}
	/**
	 * Like the other progress helpers, this does nothing while no progress dialog is shown.
	 */
	public void setProgress(int value){
		if(progressDialog != null) progressDialog.setProgress(value);
	}
	public void incProgress(){
		if(progressDialog != null) progressDialog.incrementProgressBy(1);
	}
	public void setProgressMessage(String message) {
		if(progressDialog != null){
			progressDialog.setMessage(message);
		}
	}
	/**
	 * True from start() until tick has handled PhaseEnd, including while a dialog waits for the
	 * user.
	 */
	public boolean isBusy(){
		return (phase != PhaseNone);
	}
	/**
	 * Single-button notice, used when a downloaded file fails the version check; closing it by
	 * button or back key ends the run without a retry.
	 */
	private void showErrorDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");
		builder.setPositiveButton("確認",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					phase = PhaseEnd;
				}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				phase = PhaseEnd;
			}
		});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Set after show() so that tick idles until a listener picks the next phase.
		phase = PhaseDialogWait;
	}
	/**
	 * Retry resumes at retryPhase; quitting and back-key cancel both record ResultCancel and end
	 * the run.
	 */
	private void showErrorDialog2(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("通信に失敗しました");
		builder.setPositiveButton("再実行",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					phase = retryPhase;
				}
		});
		builder.setNegativeButton("終了",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					result = ResultCancel;
					phase = PhaseEnd;
				}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		phase = PhaseDialogWait;
	}
	/**
	 * Same as showErrorDialog2, but with the storage-access message. The download wait phase uses
	 * it for THttp2.StatusIOError.
	 */
	private void showErrorDialog3(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("SDメモリへのアクセスに失敗しました\n十分な空き容量があるか確認してください");
		builder.setPositiveButton("再実行",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					phase = retryPhase;
				}
		});
		builder.setNegativeButton("終了",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					result = ResultCancel;
					phase = PhaseEnd;
				}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		phase = PhaseDialogWait;
	}
	/**
	 * The wording depends on checkUpdate. Accepting moves to PhaseGetList, while declining or
	 * cancelling ends the run with ResultCancel.
	 */
	private void showStartDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String message;
		if(checkUpdate)message = "アップデートを確認します"; else message = "ゲームを開始するのに必要なデータを\nサーバーからダウンロードします";
		builder.setMessage(message + "\nこれにはしばらく時間がかかります");
		builder.setPositiveButton("実行",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					phase = PhaseGetList;
				}
			});
		if(checkUpdate)message = "取消";else message = "終了";
		builder.setNegativeButton(message,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					result = ResultCancel;
					phase = PhaseEnd;
				}
			});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface arg0) {
				result = ResultCancel;
				phase = PhaseEnd;
			}
		});
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		phase = PhaseDialogWait;
	}
	/**
	 * Only arms the machine; the start dialog appears on the next tick.
	 */
	public void start(boolean checkUpdate){
		this.checkUpdate = checkUpdate;
		this.phase = PhaseStart;
	}
	/**
	 * Created once and reused until hideProgress, so the repeated calls in the download loop keep
	 * the same dialog.
	 */
	private void showProgress(){
		if(progressDialog == null){
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressMessage("\n");
			setProgressMax(0);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface arg0) {
					// Stops the transfer and the hash task, then PhaseCancel shows the
					// interruption notice before the run ends.
					if(((Avg)context).tHttp2.isBusy())((Avg)context).tHttp2.cancel();
					if(task != null)task.cancel(true);
					result = ResultCancel;
					phase = PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}
	private void hideProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
			// Clearing the field lets the next showProgress build a new dialog and turns the
			// progress helpers into no-ops.
			progressDialog = null;
		}
	}
	/**
	 * Hashes the whole file synchronously in 4096-byte chunks and compares lowercase hex, where
	 * %02x turns a byte of -1 into "ff". Exceptions are printed and the comparison still runs.
	 */
	private boolean checkMD5(String filename,String md5){
    	String str = "";
    	try {
    		FileInputStream fis = new FileInputStream(((Avg)context).tstorage.storagePath+filename);
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		byte[] buf = new byte[4096];
    		while (true) {
    		    int size = fis.read(buf, 0, buf.length);
    		    if (size <= 0)break;
    		    md.update(buf, 0, size);
    		}
    		fis.close();
    		byte[] digest = md.digest();
    		for (int i = 0; i < digest.length; i++) {
    		    str = str + String.format("%02x", digest[i]);
    		}
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
        return str.equals(md5);
     }
	/**
	 * Background MD5 check of one file, started with (path, expected md5). tick polls getStatus()
	 * and reads getResult() and getFilename() only once the task is FINISHED.
	 */
	class Task extends AsyncTask<String, Void, Boolean>{
		private Context context;
		private String filename;
		private boolean result;
		public Task(Context context){this.context = context;}
		private String getFilename(){return this.filename;}
		private boolean getResult(){return this.result;}
		@Override
		protected void onPreExecute(){
			// Starts false, so a cancelled task, which never reaches onPostExecute, reports a
			// failed check.
			this.result = false;
		}
		@Override
		protected Boolean doInBackground(String... variables) {
			int unit = 1024;
			this.filename = variables[0];
			String md5 = variables[1];
			LogUtil.log("Check MD5 start:" + this.filename);
			FileInputStream fis = null;
			MessageDigest md = null;
			File file = new File(((Avg)context).tstorage.storagePath + this.filename);
			// Progress is in KiB: a 5,000,000-byte file sets a max of 4882, and each chunk moves
			// the bar to total/1024.
			TDownloadFiles2.this.setProgressMax((int)(file.length() / unit));
			try {
				long total = 0;
				fis = new FileInputStream(((Avg)context).tstorage.storagePath+this.filename);
	    		md = MessageDigest.getInstance("MD5");
	    		byte[] buf = new byte[4096];
	    		while (true) {
	    		    int size = fis.read(buf, 0, buf.length);
	    		    // Stops at end of stream or as soon as cancel(true) is seen.
	    		    if(size < 0 || this.isCancelled())break;
	    		    md.update(buf, 0, size);
	    		    total += size;
	    		    TDownloadFiles2.this.setProgress((int)(total / unit));
	    		}
	    		fis.close();
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    	} catch (NoSuchAlgorithmException e) {
	    		e.printStackTrace();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
			byte[] digest = md.digest();
			String result = "";
			 for(int i = 0; i < digest.length; i++){
			     result = result + String.format("%02x", digest[i]);
			 }
			LogUtil.log(result);
	        return result.equals(md5);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			LogUtil.log("Check MD5 end:" + result);
			// AsyncTask runs this before marking the task FINISHED, so the polling in tick always
			// reads the final verdict.
			this.result = result.booleanValue();
		}
		@Override
		protected void onCancelled(){
			LogUtil.log("Check MD5 Cancelled");
		}
	}
	/**
	 * File.length() gives 0 for a missing file, so an absent file counts as smaller than any
	 * positive listed size.
	 */
	private long checkSize(String filename){
		File file = new File(((Avg)context).tstorage.storagePath + filename);
		return file.length();
	}
	/**
	 * Resolves ".." and links before comparing. With storage "/s/store", the name "../x" becomes
	 * "/s/x" and is rejected. The trailing separator keeps "/s/store2/x" from matching "/s/store".
	 */
	private boolean isInStorage(String filename){
		try{
			String storagePath = ((Avg)context).tstorage.storagePath;
			String basePath = new File(storagePath).getCanonicalPath();
			if(!basePath.endsWith(File.separator))basePath = basePath + File.separator;
			String targetPath = new File(storagePath + filename).getCanonicalPath();
			return targetPath.startsWith(basePath);
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Only names with at least three dot-separated parts and "mkh" as the third are compared. For
	 * "12.a.mkh" the version "12" is checked against the stored one for key "a.mkh". Every other
	 * name passes.
	 */
	private boolean checkVersion(String filename){
//ファイル名からバージョン取得
		String name;
		// The directory part is dropped first, so "d/12.a.mkh" is read as "12.a.mkh".
		int slash = filename.lastIndexOf('/');
		if(slash >= 0)name = filename.substring(slash + 1);
		else name = filename;
		String ext = null;
		String[] str = name.split("\\.");
		String version1 = "";
		String version2 = "";
		if(str.length >= 3){
			ext = "." + str[2];
			if(ext.equals(".mkh")){
				version1 = str[0];
				version2 = ((Avg)context).tstorage.getVersionPack2(str[1]+"."+str[2]);
				return version1.equals(version2);
			}
		}
		return true;
	}
	/**
	 * Its background step does no work and returns null; getSize and getMax report count and max,
	 * which start at 0.
	 */
	class Task2 extends AsyncTask<String, Void, Void>{
		private RandomAccessFile stream = null;
		private int max = 0;
		private int count = 0;
		private Context context;
		public Task2(Context context){
			this.context = context;
		}
		@Override
		protected void onPreExecute(){
		}
		private int getSize(){
			return this.count;
		}
		private int getMax(){
			return this.max;
		}
		@Override
		protected Void doInBackground(String... variables) {
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			LogUtil.log("TDownLoadFiles Task2#onPostExecute");
		}
		@Override
		protected void onCancelled(){
			LogUtil.log("TDownLoadFiles Task2#onCancelled");
		}
	}
	/**
	 * Advances at most one step per call and returns false only when idle. The owner must keep
	 * calling it for dialogs, downloads and hash results to move on.
	 */
	public boolean tick(){
		int errorStatus;
		switch(this.phase){
		case PhaseNone:return false;
		case PhaseStart:
			showStartDialog();
			break;
		// Requests list.txt as "listbuy" or "listtry" depending on authentication.bought; the
		// response is read back from the text cache under the same name.
		case PhaseGetList:
			((Avg)context).tstorage.putCache(null, null);
			((Avg)context).tHttp.executeCgi(ListFileName,((Avg)context).authentication.bought ? "listbuy" : "listtry","",false);
			phase = PhaseGetListWait;
			break;
		case PhaseGetListWait:
			if(!((Avg)context).tHttp.isBusy()){
				// The status is cleared right after it is read, so the next request starts from a
				// clean state.
				errorStatus = ((Avg)context).tHttp.getErrorStatus();
				((Avg)context).tHttp.clearErrorStatus();
				if(errorStatus == THttp.StatusNoError){
					List<String> list = ((Avg)context).tstorage.loadTextCache(ListFileName);
					files = new ArrayList<String>();
					for(String line : list){
						// Lines whose first field resolves outside the storage folder are dropped
						// before any file is touched.
						if(isInStorage(line.split(",")[0]))files.add(line);
					}
					filesDl = new ArrayList<String>();
					filesCounter = 0;
					showProgress();
					setProgressMessage(Message1);
					// The maximum is the total line count, but only some entries advance the bar
					// in the passes.
					setProgressMax(files.size());
					phase = PhaseFileCheckMkh;
				}else{
					retryPhase = PhaseGetList;
					showErrorDialog2();
				}
			}
			break;
		// Handles one entry per tick and skips lines that are not .mkh.
		case PhaseFileCheckMkh:
//mkhをチェック、verが違ったらmkhmkpを削除して追加
			if(filesCounter >= files.size()){
				filesCounter = 0;
				counter = 1;
				phase =	PhaseFileCheckMkp;
				break;
			}
			String line = files.get(filesCounter);
			entry = line.split(",");
			int dot = entry[0].lastIndexOf('.');
			if((dot < 0) || !entry[0].substring(dot).equals(".mkh")){
				filesCounter++;
				break;
			}
			boolean check = false;
			boolean deleteMkh = false;
			boolean deleteMkp = false;
			long size = checkSize(entry[0]);
			int mysize = Integer.parseInt(entry[2]);
			// A copy under 8 bytes, including a missing one, is queued without version or size
			// checks and without advancing the bar.
			if(size < 8){//簡易チェック
				filesDl.add(line);
				filesCounter++;
				break;
			}
			check = checkVersion(entry[1]);
			if(!check){
				deleteMkh = true;
				deleteMkp = true;
			}
			// For a listed size of 1000, a local 1200 is queued and its .mkh deleted, while a
			// local 600 is queued but kept.
			if(size != mysize){
				check = false;
				if(size > mysize)deleteMkh = true;
			}
			// "d/a.mkh" gives "d/a", so a version mismatch deletes both "d/a.mkh" and "d/a.mkp".
			String pack = entry[0].substring(0,dot);
			if(deleteMkh)((Avg)context).tstorage.rm(pack+".mkh");
			if(deleteMkp)((Avg)context).tstorage.rm(pack+".mkp");
			if(!check)filesDl.add(line);
			counter++;
			// Every .mkh examined past the 8-byte check advances the bar, whether it was queued or
			// not.
			incProgress();
			filesCounter++;
			break;
		case PhaseFileCheckMkp:
//ファイルサイズが大きかったら消す
			if(filesCounter >= files.size()){
				retry = 0;
				filesCounter = 0;
				phase =	PhaseFileCheckOther;
				break;
			}
			line = files.get(filesCounter);
			entry = line.split(",");
			dot = entry[0].lastIndexOf('.');
			if((dot < 0) || !entry[0].substring(dot).equals(".mkp")){
				filesCounter++;
				break;
			}
			check = false;
			size = checkSize(entry[0]);
			mysize = Integer.parseInt(entry[2]);
			// Only a local .mkp larger than listed is deleted and queued; one that is equal,
			// smaller or absent is not queued by this pass.
			if(size != mysize && size > mysize){
				((Avg)context).tstorage.rm(entry[0]);
				if(!check)filesDl.add(line);
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileCheckOther:
//ファイルサイズが大きくても小さくてもだめ
			if(filesCounter >= files.size()){
				retry = 0;
				filesCounter = 0;
				phase =	PhaseFileDownload;
				break;
			}
			line = files.get(filesCounter);
			entry = line.split(",");
			dot = entry[0].lastIndexOf('.');
			// Names without a dot are skipped by all three passes, so they are never checked or
			// queued.
			if((dot < 0) || entry[0].substring(dot).equals(".mkh") || entry[0].substring(dot).equals(".mkp")){
				filesCounter++;
				break;
			}
			check = false;
			size = checkSize(entry[0]);
			mysize = Integer.parseInt(entry[2]);
			// Any size difference queues the entry. For a listed size of 1000, a local 1200 is
			// deleted first and a local 600 is kept.
			if(size != mysize){
				if(size > mysize)((Avg)context).tstorage.rm(entry[0]);
				if(!check)filesDl.add(line);
				counter++;
				incProgress();
			}
			filesCounter++;
			break;
		case PhaseFileDownload:
			// Reached only after every queued entry has passed its MD5 check; it records 2 for a
			// bought license or 1 otherwise, then saves.
			if(filesCounter >= filesDl.size()){
				if(((Avg)context).authentication.bought)((Avg)context).globaldata.environment.setDownloadedFiles(2);
				else ((Avg)context).globaldata.environment.setDownloadedFiles(1);
				((Avg)context).tstorage.saveGlobalData();
				phase = PhaseEnd;
				break;
			}
			LogUtil.log("PhaseFileDownload:"+(filesCounter + 1)+"/"+filesDl.size());
			// filesCounter advances only after a passing MD5 check, so a failed check downloads
			// the same entry again.
			entry = filesDl.get(filesCounter).split(",");
			((Avg)context).tHttp2.execute(entry[0],entry[1]);
			showProgress();
			setProgressMessage(Message0+(filesCounter + 1)+"/"+filesDl.size()
				+Message2+(((Avg)context).debugFlag ? entry[1] : ""));
			// The maximum is the listed size in KiB, so 3000 bytes gives 2.
			setProgressMax(Integer.parseInt(entry[2]) / 1024);
			phase = PhaseFileDownloadWait;
			break;
		case PhaseFileDownloadWait:
			if(!((Avg)context).tHttp2.isBusy()){
				errorStatus = ((Avg)context).tHttp2.getErrorStatus();
				((Avg)context).tHttp2.clearErrorStatus();
				LogUtil.log("PhaseFileDownloadWait:status:"+errorStatus);
				if(errorStatus == THttp2.StatusNoError){
					setProgressMessage(Message0+(filesCounter + 1)+"/"+filesDl.size()
						+Message3+(((Avg)context).debugFlag ? entry[1] : ""));
					phase = PhaseFileCheck;
				}else{
					retry++;
					// Failures 1 to 3 retry at once, and the fourth shows a dialog. The
					// storage-access text is used for StatusIOError and the generic one otherwise.
					if(retry > 3){
						retry = 0;
						retryPhase = PhaseFileDownload;
						if(errorStatus == THttp2.StatusIOError)showErrorDialog3();
						else showErrorDialog2();
					}else phase = PhaseFileDownload;
				}
			}
			break;
		case PhaseFileCheck:
			size = checkSize(entry[0]);
			mysize = Integer.parseInt(entry[2]);
			// Only a file of exactly the listed size goes on to the version and MD5 checks.
			if(size == mysize){//ファイルサイズチェック
				LogUtil.log("size ok");
				if(checkVersion(entry[1])){
					LogUtil.log("version ok");
					task = new Task(context);
					task.execute(entry[0],entry[3]);
					phase = PhaseFileCheckMD5Wait;
				}else{
					LogUtil.log("version ng");
					((Avg)context).tstorage.rm(entry[0]);
					// A complete file with the wrong version is deleted, and the whole run stops
					// with ResultCancel.
					showErrorDialog();
					result = ResultCancel;
				}
			} else{
				LogUtil.log("size ng");
				// A size mismatch counts toward the same retry limit as transfer errors. An
				// oversized file is removed, while a shorter one is kept for the next attempt.
				if(size > mysize) ((Avg)context).tstorage.rm(entry[0]);
				retry++;
				phase = PhaseFileDownload;
			}
			break;
		case PhaseFileCheckMD5Wait:
			// Waits until the task is FINISHED, when onPostExecute has already stored its verdict.
			if((task != null) && (task.getStatus() == AsyncTask.Status.FINISHED)){
				if(task.getResult()){
					LogUtil.log("MD5 ok");
					int pos = entry[0].lastIndexOf('.');
					// A verified .mkh registers its pack by passing tstorage.newPack() and the
					// path without its extension; pos > 0 means a name that starts with the dot is
					// not treated as a pack.
					if((pos > 0) && (entry[0].substring(pos).equals(".mkh"))){
						((Avg)context).tstorage.initializePack(((Avg)context).tstorage.newPack(),entry[0].substring(0,pos));
						LogUtil.log("initializePack:"+entry[0].substring(0,pos));
					}
					filesCounter++;
					retry = 0;
					phase = PhaseFileDownload;
				}else{
					LogUtil.log("MD5 fail");
					((Avg)context).tstorage.rm(task.getFilename());
					phase =	PhaseFileDownload;
				}
			}
			break;
		// Only the progress dialog's cancel handler sets this phase; it shows the interruption
		// notice, then ends the run.
		case PhaseCancel:
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("処理を中断しました");
			builder.setPositiveButton("確認",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						phase = PhaseEnd;
					}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface arg0) {
					phase = PhaseEnd;
				}
			});
			builder.setCancelable(true);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			phase = PhaseDialogWait;
			break;
		// Tears down the progress dialog and returns to idle, which is where isBusy turns false.
		case PhaseEnd:
			hideProgress();
			phase = PhaseNone;
			break;
		}
		return true;
	}
}
