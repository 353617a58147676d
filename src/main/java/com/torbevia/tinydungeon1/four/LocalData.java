/*
 * Keeps int flags by index; an index that was never set reads 0, the SparseIntArray default.
 */
package com.torbevia.tinydungeon1.four;

import android.util.SparseIntArray;

/**
 * The script's local state.
 */
public class LocalData {
	public Flags flags=new Flags();

	public class Flags {
		private SparseIntArray localFlags=new SparseIntArray();

		public void setLocalFlag(int index,int value){
			localFlags.put(index,value);
		}

		public int getLocalFlag(int index){
			return localFlags.get(index);
		}
	}
}
