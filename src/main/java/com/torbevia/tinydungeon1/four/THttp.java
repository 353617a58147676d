/*
 * Downloads one server file at a time on a background AsyncTask while a spinner and two text lines
 * in a caller-supplied layout show progress. The execute methods store their arguments and start a
 * Task; the caller then polls tick each frame, which reads the Task's status and updates the
 * widgets. When a Task ends with an error and dialogs are on, tick shows a retry/cancel dialog
 * whose buttons set that status; retry repeats the same execute variant. When tick clears the
 * task, getErrorStatus reports the outcome and a new execute is accepted.
 */
package com.torbevia.tinydungeon1.four;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class THttp {
	/**
	 * StatusIOError marks a local file failure, StatusError a network or size failure,
	 * StatusCancel a user or programmatic cancel.
	 */
	public static final int StatusNoError=0;
	public static final int StatusError=1;
	public static final int StatusIOError=2;
	public static final int StatusCancel=3;
	
	// リトライ方式
	private static final int RetryModeNormal=0;
	/**
	 * retryMode records which execute variant started the task so the retry branch of tick can
	 * repeat it.
	 */
	private static final int RetryModeCgi=1; // CGIを使う場合
	private static final int RetryModeCgi2=2; // CGIを使う場合
	
	private Context context;

	private ProgressBar progressBar;    
	private TextView message;
	private TextView message2;
	
	AlertDialog.Builder alertDialogBuilder = null;	

	// 実際の通信処理タスク
	private Task task=null;
	
	// 処理部分
	class Task extends AsyncTask<String, Void, byte[]>{
		/**
		 * Task states are set by the task's callbacks, by tick and by the dialog buttons, and tick
		 * acts on each one.
		 */
		private static final int STATUS_NONE=0;
		private static final int STATUS_CONNECT=1;
		private static final int STATUS_DOWNLOAD=2;
		private static final int STATUS_END=3;//ダイアログ作成前
		private static final int STATUS_DIALOGWAIT=4;//ダイアログ作成済み&入力待ち
		private static final int STATUS_DIALOGRETRY=5;
		private static final int STATUS_DIALOGCANCEL=6;
		
		/**
		 * SAVENONE keeps the data for the storage cache, SAVEAFTER buffers and writes the file at
		 * the end, SAVEDIRECT and SAVEPACK write while reading.
		 */
		private static final int SAVENONE=0;
		private static final int SAVEAFTER=1;
		private static final int SAVEDIRECT=2;
		private static final int SAVEPACK=3;
		
		private Context context;	    
	    
	    private int status;
	    
	    private String filename;
	    private int savemode;
	    private long readsize;
	    private long contentlength;
	    
	    private int errorStatus;

		public Task(Context ctx) {
			context=ctx;
			status=STATUS_NONE;
		}

		@Override
		protected void onPreExecute() {
			status=STATUS_CONNECT;
			readsize=0;
			contentlength=0;
			
			errorStatus=StatusNoError;
		}
		
		@Override
		protected byte[] doInBackground(String... param) {
			byte[] data=null;
			InputStream in=null;
			
			HttpURLConnection http = null;
			ByteArrayOutputStream savedata=null;
			FileOutputStream out=null;
			File file=null;
			// Set to StatusIOError just before each file operation and back afterwards, so the
			// catch below reports whether storage or the network failed.
			int failure=StatusError;//IOExceptionの意味：通信かストレージか
			
			String server=param[0];
			filename=param[1];
	  
			data=new byte[1024];
			
			String mode=param[2];
			
			if (mode.equals("save")){ // 保存処理を行う場合
				savemode=SAVEAFTER;//ファイルに保存
			}
			else if (mode.equals("direct")){ // ダイレクトでデータ読み込みする時
				savemode=SAVEDIRECT;//直接ファイルに保存
				
			}        		
			else if (mode.equals("pack")){ // ファイルパックにまとめてデータ読み込みする時
				savemode=SAVEPACK;//パックから直接読み込む
				
			}  
			else{ // キャッシュに読み込む
				savemode=SAVENONE;
			}
			
			String opttype=param[3];
			// For example, a fifth parameter of file=a&version=1 is appended after a question
			// mark.
			if (opttype.equals("get") && param.length>4){//'get':GETでPOSTデータを付加する
				server=server+"?"+param[4];
			}
			// The parent folders are created in every mode, including the in-memory cache mode.
			file=new File(((Avg)context).tstorage.storagePath+filename);
			file.getParentFile().mkdirs();

		        try {
		            URL url = new URL(server);
		            LogUtil.log("getDataFromURL:url:"+url.toString());

		            http = (HttpURLConnection) url.openConnection();
		            http.setReadTimeout(15000);
		            http.setConnectTimeout(15000);
		            
					//'add':POSTデータを追加する
					if (opttype.equals("add")){
						// POSTを指定                   
						http.setRequestMethod("POST");
						http.setDoOutput(true);
						// 任意で追加するヘッダ                
						http.setRequestProperty("hogehoge", "test hogehoge");                
					}
						
						// HTTP通信開始                    
						if (isCancelled()==false){
							http.connect();
						}

						if (isCancelled()==false && opttype.equals("add")){
							http.getOutputStream().write(param[4].getBytes("UTF-8"));
						}

						if (isCancelled()==false){
							in=http.getInputStream();      
						}							
		                    
						if (isCancelled()==false){
							contentlength = http.getContentLength();
							LogUtil.log("http.getContentLength():"+contentlength);
						    
							switch (savemode){
							case SAVEAFTER:
							case SAVENONE:
								savedata=new ByteArrayOutputStream();
								break;
							default:
								// Opening the target file early in direct and pack modes reports a
								// failure there as a storage error.
								failure=StatusIOError;
								out=new FileOutputStream(file);
								failure=StatusError;
								break;		
							}
						}
			    
						status=STATUS_DOWNLOAD;
						int size;
						// Reads 1024-byte chunks until read returns -1 or 0, counting bytes in
						// readsize for the progress display.
						while (isCancelled()==false && (size=in.read(data))>0){
							failure=StatusIOError;
							if (savedata!=null){
								savedata.write(data,0,size);
							}
							else{
								out.write(data,0,size);
							}
							failure=StatusError;
							readsize+=size;
						}
						
						if (savedata!=null){
							savedata.close();
							data=savedata.toByteArray();
						}
						
						// Content-Length is -1 when the server omits it, which never equals
						// readsize, so that case is marked as an error. A cancelled transfer is not
						// complete either, so it saves and checks nothing.
						if (readsize!=contentlength || isCancelled()){
							errorStatus=StatusError;
						}
						
						// HTTPのInputStreamを閉じる                                           
						if (in!=null){
							in.close();                     
						}	
						http.disconnect();                        
						// From here on an IOException can only come from the file, so it is
						// reported as a storage error.
						failure=StatusIOError;
						// Save mode writes the file only when the whole body arrived and matched
						// Content-Length.
						if (savemode==SAVEAFTER && errorStatus==StatusNoError){
							out=new FileOutputStream(file);
							savedata.writeTo(out);
						}
						if (out!=null){
							out.close();
						}

						//データ読み取り完了				
						if (errorStatus==StatusNoError && savemode!=SAVENONE){
							FileInputStream in2;
							long checkSize;
							in2=new FileInputStream(file);
							// available() on a freshly opened file gives its size: a 5000-byte
							// file passes only when Content-Length was 5000, and an empty file
							// always fails and is deleted.
							checkSize=in2.available();
							in2.close();
						
							if (checkSize!=contentlength || checkSize==0){//byte[]にしているので
								errorStatus=StatusError;
								file.delete();
							}
						}
				} catch (MalformedURLException e1) {                     
					e1.printStackTrace();
					errorStatus=StatusError;
				} catch (IOException e2) {                     
					e2.printStackTrace();
					errorStatus=failure;
					if (http!=null){
						http.disconnect();
					}
				}				
		  	
			return data;
		}
		
		@Override
		protected void onCancelled() {
			errorStatus=StatusCancel;
			status=STATUS_END;
		}            
		
		@Override
		protected void onPostExecute(byte[] data) {
			if (errorStatus==StatusNoError && savemode==SAVENONE){
				((Avg)context).tstorage.putCache(filename,data);
			}
			if (errorStatus==StatusNoError && savemode==SAVEPACK){ // パックを登録する
				// The pack name is the file name minus its last extension, so data/a.pak gives
				// data/a; a name without a dot makes substring throw.
				String pack=filename.substring(0,filename.lastIndexOf('.'));
				((Avg)context).tstorage.initializePack(((Avg)context).tstorage.newPack(),pack);
			}
			status=STATUS_END;
		}
		
		public int getHttpStatus(){
			return status;
		}
		
		/**
		 * Called from the dialog buttons to move tick to the retry or cancel branch.
		 */
		public void setHttpStatus(int status){
			this.status=status;
		}
		
		public long getContentLength(){
			return contentlength;
		}
		
		public long getReadsize(){
			return readsize;
		}
		
		public int getErrorStatus(){
			return errorStatus;
		}
	}
	
	private String filename;
	private String mode;
	/**
	 * Whether tick shows the retry/cancel dialog when the task ends with an error.
	 */
	private boolean errordialog;//エラーダイアログ表示
	
	// リトライをする時
	private String version;
	private String param;
	private int retryMode;
	
	/**
	 * Copied from the task when it ends; the dialog's cancel paths set it to StatusCancel.
	 */
	private int errorStatus;
	
	/**
	 * Builds a vertical column holding a 32x32 spinner and two grey text lines, all hidden until a
	 * download starts, and adds it to the given layout.
	 */
	public THttp(Context c,AbsoluteLayout dialogLayout){
		context=c;    
	    
	    LinearLayout linearLayout = new LinearLayout(c);
	    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    linearLayout.setOrientation(LinearLayout.VERTICAL);
	    	    
	    progressBar=new ProgressBar(c);
	    progressBar.setLayoutParams(new android.widget.AbsoluteLayout.LayoutParams(32,32, 0, 0));
	    progressBar.setVisibility(View.INVISIBLE);
	    linearLayout.addView(progressBar);

	    message=new TextView(c);
		message.setTextColor(Color.GRAY);//システムメッセージの色
		message.setShadowLayer(1,2,2,Color.BLACK);
		message.setTextSize(12);
		message.setVisibility(View.INVISIBLE);	    
		linearLayout.addView(message);
		
	    message2=new TextView(c);
		message2.setTextColor(Color.GRAY);//システムメッセージの色
		message2.setShadowLayer(1,2,2,Color.BLACK);
		message2.setTextSize(12);
		message2.setVisibility(View.INVISIBLE);
		linearLayout.addView(message2);	    
	    
		dialogLayout.addView(linearLayout);		
	}
	
	/**
	 * Records whether a dialog should follow; onCancelled then sets StatusCancel, so tick's end
	 * branch shows the dialog only when dialog is true.
	 */
	public void cancel(boolean dialog){
		if (task!=null){
			errordialog=dialog;
			task.cancel(true);
		}
	}   
	    
	public void clearErrorStatus(){
		errorStatus=StatusNoError;
	}
	
	public void destroy(){
		if (task!=null){
			task.cancel(true);
		}
	}
	
	public void execute(String filename,String mode){
		execute(filename,mode,true);
	}
	
	/**
	 * Ignored while a task exists, so a second call cannot start a parallel download; the
	 * requested file is fetched from serverURL plus filename.
	 */
	public void execute(String filename,String mode,boolean errordialog){//ダウンロード開始
		if (task==null){
			errorStatus=StatusNoError;
			
			this.errordialog=errordialog;
			this.filename=filename;
			this.mode=mode;
			retryMode=RetryModeNormal;

			task=new Task(context);
			task.execute(((Avg)context).settings.serverURL+filename,filename,mode,"get");		
		}		
	}
	
	public void executeCgi(String filename,String version,String mode,boolean errordialog){//Cgiダウンロード開始
		if (task==null){
			errorStatus=StatusNoError;
			
			this.errordialog=errordialog;
			this.filename=filename;
			this.version=version;
			this.mode=mode;
			retryMode=RetryModeCgi;

			task=new Task(context);
			// Fetches through get.cgi with a query of file=name&version=version.
			task.execute(((Avg)context).settings.serverURL+"get.cgi",filename,mode,"get","file="+filename+"&version="+version);
		}		
	}
	
	public void executeCgi2(String filename,String mode,boolean errordialog){//Cgi2ダウンロード開始
		if (task==null){
			errorStatus=StatusNoError;
			
			this.errordialog=errordialog;
			this.filename=filename;
			this.mode=mode;
			retryMode=RetryModeCgi2;

			param="post data test";
			LogUtil.log(param);
			task=new Task(context);
			// POSTs the fixed body in param to test.cgi through the "add" option.
			task.execute(((Avg)context).settings.serverURL+"test.cgi",filename,mode,"add",param);	
		}		
	}	
	
	public int getErrorStatus(){
		return errorStatus;
	}
	
	/**
	 * Stays true from execute until tick clears the task, including while an error dialog is
	 * waiting.
	 */
	public boolean isBusy(){
		boolean result;
		
		if (task!=null){
			result=true;
		}
		else{
			result=false;
		}
		
		return result;
	}
	
	/**
	 * Returns true while the download or its dialog still needs frames, and false once the task is
	 * gone or was just cleared.
	 */
	public boolean tick(int textcount){
		boolean result=false;		
		if (task!=null){
			switch (task.getHttpStatus()){
			case Task.STATUS_NONE:
				result=true;
				break;
				
			case Task.STATUS_CONNECT:
				progressBar.setVisibility(View.VISIBLE);
				message.setVisibility(View.VISIBLE);
				message.setText("通信中");
				message2.setVisibility(View.VISIBLE);
				result=true;
				break;
				
			case Task.STATUS_DOWNLOAD:// ダウンロード中
				long currentsize=task.getReadsize();
				long total=task.getContentLength();
				// For 2500 of 10000 bytes progress is 25; a total of 0 divides by 1 instead. The
				// text lines change only when the total is known and positive.
				int progress=(int)((currentsize*100)/(total!=0?total:1));
				if (total>0){
					message.setText("通信中");
					message2.setText(progress+"% "+currentsize+"/"+total);
				}
				
				// The download-files screen receives the percentage only on ticks where the caller
				// passes 0x0a as textcount.
				if (textcount==0x0a){
					if (((Avg)context).tdownloadfiles!=null){
						((Avg)context).tdownloadfiles.setProgress(progress);
					}
				}				
				
				result=true;
				break;
				
			case Task.STATUS_END: // ダウンロード完了
				LogUtil.log("doHttp():THttp.STATUS_END");
				errorStatus=task.getErrorStatus();

				// With dialogs off, an error falls through and clears the task like a success,
				// leaving the code in getErrorStatus.
				if (errorStatus!=StatusNoError){
					// エラーチェック
					if (errordialog){
						alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setTitle("通信エラー");
						alertDialogBuilder.setMessage("データがダウンロードできませんでした");
						alertDialogBuilder.setPositiveButton("リトライ", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								task.setHttpStatus(Task.STATUS_DIALOGRETRY);
							}
						});

						alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
								errorStatus=StatusCancel;
							}
						});

						alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
								errorStatus=StatusCancel;
							}
						});               
						alertDialogBuilder.setCancelable(true);
						alertDialogBuilder.create().show();
						// Moving to STATUS_DIALOGWAIT keeps the next tick from building a second
						// dialog.
						task.setHttpStatus(Task.STATUS_DIALOGWAIT);
						result=true;
						break;
					}
				}
				
				task=null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setText("");
				break;
		
			case Task.STATUS_DIALOGWAIT:
				result=true;
				break;
			
			case Task.STATUS_DIALOGRETRY:// リトライする
				alertDialogBuilder=null;
				// The task must be null first, or the execute call below would be ignored.
				task=null;
				
				switch (retryMode){
				case RetryModeNormal:
					execute(filename,mode,errordialog);
					break;
				case RetryModeCgi:
					executeCgi(filename,version,mode,errordialog);
					break;
				case RetryModeCgi2:
					executeCgi2(filename,mode,errordialog);
					break;
				}
				break;
			
			case Task.STATUS_DIALOGCANCEL:// キャンセルした
				alertDialogBuilder=null;
				task=null;
				
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				message2.setVisibility(View.INVISIBLE);
				message2.setText("");
				break;						
			}			
		}	
		
		return result;
	}

}
