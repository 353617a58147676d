/*
 * Reads and writes the app's private files directory, whose path ends in "/" so that names append
 * directly. Images come first from any registered pack whose data file is long enough, and
 * otherwise from a plain file. The constructor re-registers every header already in storage, so
 * packs from an earlier run work at once, and initializePack registers new ones. Text put with
 * putCache is read back with loadTextCache. The global data goes to the shared preferences
 * "globaldata" under the key "downloadedFiles", reached through the Avg context.
 */
package com.torbevia.tinydungeon1.four;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's files: storage, a one-entry cache of the last text fetched, the packs and the saved
 * global data. A pack <name>.mkh is a text header, the version on its first line, then one line
 * "file,offset,size" a file held in <name>.mkp.
 */
public class TStorage {
	public String storagePath;
	private Context context;
	private String cacheName;
	private byte[] cacheData;
	private Map<String,Pack> packs=new HashMap<String,Pack>();

	public class Pack {
		/**
		 * Maps a file name to {offset, size} within the pack's .mkp.
		 */
		private Map<String,long[]> files=new HashMap<String,long[]>();
	}

	public TStorage(Context c){
		context=c;
		storagePath=c.getFilesDir().getPath()+"/";

		// 保存済みのパックを登録し直す
		for (String name : new File(storagePath).list()){
			// "bg.mkh" registers the pack as "bg", whose data is then read from bg.mkp.
			if (name.endsWith(".mkh")){
				initializePack(newPack(),name.substring(0,name.length()-4));
			}
		}
	}

	/**
	 * Only one name is held; a second put replaces the first.
	 */
	public void putCache(String name,byte[] data){
		cacheName=name;
		cacheData=data;
	}

	/**
	 * The cached text's lines, or none when the cache holds another name.
	 */
	public List<String> loadTextCache(String name){
		if (cacheData==null || !name.equals(cacheName)){
			return new ArrayList<String>();
		}
		// Each call reads from a new stream, so the same cache can be read any number of times.
		return readLines(new ByteArrayInputStream(cacheData));
	}

	/**
	 * A storage file's lines, or none when it can't be read.
	 */
	public List<String> loadText(String name){
		try {
			// A file that can't be opened gives the same empty list as an empty file.
			return readLines(new FileInputStream(storagePath+name));
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	private List<String> readLines(InputStream in){
		List<String> lines=new ArrayList<String>();
		try {
			// Text is decoded as UTF-8.
			BufferedReader reader=new BufferedReader(new InputStreamReader(in,"UTF-8"));
			String line;
			while ((line=reader.readLine())!=null){
				// Blank lines are dropped, so list indexes count only non-empty lines, and a
				// header's version is its first non-empty line.
				if (line.length()>0){
					lines.add(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	public void rm(String name){
		// The delete result is ignored, so a missing file raises no error.
		new File(storagePath+name).delete();
	}

	/**
	 * From a registered pack whose .mkp holds the file, else from storage; null when neither has
	 * it.
	 */
	public Bitmap loadImage(String name){
		// Packs are tried in HashMap order, so when two packs list the same name, which one wins
		// is not fixed.
		for (Map.Entry<String,Pack> pack : packs.entrySet()){
			long[] entry=pack.getValue().files.get(name);
			File data=new File(storagePath+pack.getKey()+".mkp");
			// A missing .mkp has length 0. An entry "title.png,0,270" needs at least 270 bytes, so
			// a short or removed data file falls through to the next pack.
			if (entry!=null && data.length()>=entry[0]+entry[1]){
				try {
					byte[] bytes=new byte[(int)entry[1]];
					RandomAccessFile file=new RandomAccessFile(data,"r");
					file.seek(entry[0]);
					file.readFully(bytes);
					file.close();
					// BitmapFactory gives null for bytes it can't decode, and that null is
					// returned without trying storage.
					return BitmapFactory.decodeByteArray(bytes,0,bytes.length);
				} catch (IOException e) {
					// After a read error, the search continues with the next pack.
					e.printStackTrace();
				}
			}
		}
		// decodeFile gives null when the file is missing or can't be decoded.
		return BitmapFactory.decodeFile(storagePath+name);
	}

	public Pack newPack(){
		return new Pack();
	}

	/**
	 * Reads header <name>.mkh into the pack and registers it as <name>.
	 */
	public void initializePack(Pack pack,String name){
		List<String> lines=loadText(name+".mkh");
		// Starts at 1 to skip the version line. Each later line must be "name,offset,size" with
		// number fields.
		for (int i=1;i<lines.size();i++){
			String[] entry=lines.get(i).split(",");
			pack.files.put(entry[0],new long[]{Long.parseLong(entry[1]),Long.parseLong(entry[2])});
		}
		// Registering the same name again replaces the earlier pack.
		packs.put(name,pack);
	}

	/**
	 * The version on the first line of header name, or "" when there is none.
	 */
	public String getVersionPack2(String name){
		// name is the whole header file name: "bg.mkh" gives its first line, such as "3".
		List<String> lines=loadText(name);
		return lines.isEmpty() ? "" : lines.get(0);
	}

	public void saveGlobalData(){
		// commit writes synchronously, so the value is stored when this returns.
		getPreferences().edit().putInt("downloadedFiles",((Avg)context).globaldata.environment.getDownloadedFiles()).commit();
	}

	public void loadGlobalData(){
		((Avg)context).globaldata.environment.setDownloadedFiles(getPreferences().getInt("downloadedFiles",0));
	}

	private SharedPreferences getPreferences(){
		return context.getSharedPreferences("globaldata",Context.MODE_PRIVATE);
	}
}
