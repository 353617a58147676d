/*
 * Wraps the one saved value, downloadedFiles, in an inner Environment reached as
 * globaldata.environment.
 */
package com.torbevia.tinydungeon1.four;

/**
 * State kept across runs; TStorage saves and loads it.
 */
public class GlobalData {
	public Environment environment=new Environment();

	public class Environment {
		// 0: nothing downloaded yet, 1: the trial data, 2: the bought data
		private int downloadedFiles;

		/**
		 * Any int is accepted; TStorage saves it, and Avg treats 0 as no data yet.
		 */
		public void setDownloadedFiles(int value){
			downloadedFiles=value;
		}

		public int getDownloadedFiles(){
			return downloadedFiles;
		}
	}
}
