/*
 * Downloads one file through the server's get.cgi script straight into local storage on a
 * background AsyncTask, with a spinner and a status line in a caller-supplied layout. execute
 * starts a Task only when none is running; the caller then polls tick, which reads the Task's
 * status, shows or hides the widgets, and on completion copies the Task's error code and clears
 * the task. After that, getErrorStatus reports the outcome and isBusy turns false. The file is
 * written as data arrives, and a byte count that differs from Content-Length counts as an error.
 */
package com.torbevia.tinydungeon1.four;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp2 {
	public static final int StatusNoError=0;
	public static final int StatusError=1;
	public static final int StatusIOError=2;
	public static final int StatusCancel=3;
	
	private Context context;

	private ProgressBar progressBar;    
	private TextView message;
	
	AlertDialog.Builder alertDialogBuilder = null;	

	// 実際の通信処理タスク
	private Task task=null;
	
	// 処理部分
	public class Task extends AsyncTask<String, Void, Boolean>{
		private static final int STATUS_NONE=0;
		private static final int STATUS_CONNECT=1;
		private static final int STATUS_DOWNLOAD=2;
		private static final int STATUS_END=3;//ダイアログ作成前
		private static final int STATUS_DIALOGWAIT=4;//ダイアログ作成済み&入力待ち
		private static final int STATUS_DIALOGRETRY=5;
		private static final int STATUS_DIALOGCANCEL=6;
		
		private Context context;	    
	    
	    private int status;
	    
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
		
		/**
		 * GET param[0]?file=param[2] into storage file param[1].
		 */
		@Override
		protected Boolean doInBackground(String... param) {
			byte[] data=new byte[1024];
			InputStream in=null;
			FileOutputStream out=null;
			HttpURLConnection http=null;
			// Switched to StatusIOError around each file step, so an IOException is reported as
			// storage or network failure.
			int failure=StatusError;//IOExceptionの意味：通信かストレージか
			try {
				http=(HttpURLConnection)new URL(param[0]+"?file="+param[2]).openConnection();
				http.setReadTimeout(15000);
				http.setConnectTimeout(15000);
				in=http.getInputStream();
				contentlength=http.getContentLength();

				File file=new File(((Avg)context).tstorage.storagePath+param[1]);
				// Creating folders and opening the target file count as storage errors.
				failure=StatusIOError;
				file.getParentFile().mkdirs();
				out=new FileOutputStream(file);
				failure=StatusError;

				status=STATUS_DOWNLOAD;
				int size;
				// Bytes are written to the file as each 1024-byte chunk arrives; a cancel stops
				// the loop, and onCancelled then sets StatusCancel.
				while (isCancelled()==false && (size=in.read(data))>0){
					failure=StatusIOError;
					out.write(data,0,size);
					failure=StatusError;
					readsize+=size;
				}
				in.close();
				// Closing the file can still fail on storage, so the code stays StatusIOError for
				// it.
				failure=StatusIOError;
				out.close();
				http.disconnect();
				// A missing Content-Length gives -1, which no byte count equals, so that download
				// is marked as an error too.
				if (readsize!=contentlength){
					errorStatus=StatusError;
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus=failure;
				if (http!=null){
					http.disconnect();
				}
			}
			return errorStatus==StatusNoError;
		}
		
		@Override
		protected void onCancelled() {
			errorStatus=StatusCancel;
			status=STATUS_END;
		}            
		
		@Override
		protected void onPostExecute(Boolean result) {
			status=STATUS_END;

		}
		
		public int getHttpStatus(){
			return status;
		}
		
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
	
	private String fileServer;
	private String fileLocal;
	
	private int errorStatus;
	
	/**
	 * Builds a vertical column with a hidden 32x32 spinner and one grey text line and adds it to
	 * the given layout.
	 */
	public THttp2(Context c,AbsoluteLayout dialogLayout){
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
	    
		dialogLayout.addView(linearLayout);		
	}
	
	public void cancel(){
		if (task!=null){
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

	/**
	 * fileLocal is the path under the storage folder, fileServer the value sent as the file query
	 * parameter; the call is ignored while a task is running.
	 */
	public void execute(String fileLocal,String fileServer){//ダウンロード開始
		if (task==null){
			errorStatus=StatusNoError;
			
			this.fileLocal=fileLocal;
			this.fileServer=fileServer;

			task=new Task(context);
			task.execute(((Avg)context).settings.serverURL+"get.cgi",fileLocal,fileServer);		
		}		
	}
	
	public int getErrorStatus(){
		return errorStatus;
	}
	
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
	 * Returns true while the task is running; when it ends, errorStatus is copied from the task
	 * and the task is cleared with no dialog.
	 */
	public boolean tick(){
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
				result=true;
				break;
				
			case Task.STATUS_DOWNLOAD:// ダウンロード中
				long total=task.getContentLength();
				if (total>0){
					message.setText("通信中");
				}
				
				result=true;
				break;
				
			case Task.STATUS_END: // ダウンロード完了
				errorStatus=task.getErrorStatus();

				task=null;
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				break;
		
			case Task.STATUS_DIALOGWAIT:
				result=true;
				break;
			
			// Clearing the task first lets execute start again with the stored file names.
			case Task.STATUS_DIALOGRETRY:// リトライする
				alertDialogBuilder=null;
				task=null;
				
				execute(fileLocal,fileServer);
				break;
			
			case Task.STATUS_DIALOGCANCEL:// キャンセルした
				alertDialogBuilder=null;
				task=null;
				
				progressBar.setVisibility(View.INVISIBLE);
				message.setVisibility(View.INVISIBLE);
				message.setText("");
				break;						
			}			
		}	
		
		return result;
	}

}
