/*
 * Keeps the app's sounds and sound play rules in static in-memory lists, each with a version
 * number, and persists them as XML in "Sounds.dat" and "SoundPlayRules.dat" through Utils. Each
 * sound's audio lives in a file named "<id>.s" under the app's files directory, and a non-empty
 * hash of that file is what marks a sound as saved. loadSound rebuilds the sound list from disk
 * and deletes ".s" files no entry refers to. checkSoundsList then drops sounds the server no
 * longer lists and asks Network for missing or changed ones. When a download completes, a message
 * whose what is the sound id reaches the handler, which records it with addAndSaveSounds.
 */
package ru.zenrenix.www;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class SoundStorage {

	private static int versionSound = -1;
	private static int versionSoundPlayRule = -1;
	//списки сохраненных звуков и правил их воспроизведения
	private static ArrayList<Sound> soundList = new ArrayList<Sound>();
	private static ArrayList<SoundPlayRule> soundPlayRuleList = new ArrayList<SoundPlayRule>();
	
	/**
	 * Created without an explicit Looper, so it is bound to the looper of the thread that first
	 * loads this class; messages with what of zero or less are ignored.
	 */
	static private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if(msg != null) {
            	if(msg.what > 0) SoundStorage.addAndSaveSounds(msg.what);
        	}
        }
    };
    
    private static String path = null;

	public static int getVersionSound() {
		return versionSound;
	}

	public static void setVersionSound(int ver) {
		SoundStorage.versionSound = ver;
		// Every version change rewrites the whole sound file at once.
		saveSound();
	}

	public static Sound getSoundById(int id) {
		// Linear scan that returns the first entry with that id, or null when there is none.
		for(Sound s : soundList) {
			if(s.id == id) return s;
		}
		return null;
	}
	
	public static Handler getHandler() {
		return SoundStorage.handler;
	}
	public static int getVersionSoundPlayRule() {
		return SoundStorage.versionSoundPlayRule;
	}
	public static void setSoundPlayRuleList(int ver, ArrayList<SoundPlayRule> pSoundPlayRuleList) {
		// The entries are copied one by one into the internal list, so later changes to the
		// caller's list do not alter the stored rules.
		SoundStorage.soundPlayRuleList.clear();
		SoundStorage.versionSoundPlayRule = ver;
		Iterator<SoundPlayRule> iterator = pSoundPlayRuleList.iterator();
		while(iterator.hasNext()) {
			SoundPlayRule spr = iterator.next();
			SoundStorage.soundPlayRuleList.add(spr);
		}
		saveSoundPlayRule();
	}
	
	public static SoundPlayRule getSoundPlayRuleById(int id) {
		for(SoundPlayRule spr : soundPlayRuleList) {
			if(spr.id == id) return spr;
		}
		return null;
	}
	
	private static String getPath() {
		// Built once and cached, so Core must already hold the application the first time any
		// path-based method runs.
		if(path == null) path = Core.getApplication().getApplicationInfo().dataDir + "/files/";
		return path;
	}

	
	private static void checkFileInSDCard() {
		try {
			FilenameFilter fileNameFilter = new FilenameFilter() {
				 
				@Override
				public boolean accept(File dir, String name) {
					// Accepts only names ending in ".s" with at least one character before the
					// dot: "12.s" passes, while ".s" fails because its dot is at index 0.
					if(name.lastIndexOf('.')>0)
					{
						// get last index for '.' char
						int lastIndex = name.lastIndexOf('.');
			 
						// get extension
						String str = name.substring(lastIndex);
			 
						// match path name extension
						if(str.equals(".s"))
						{
							return true;
						}
					}
					return false;
				}
			};
			File path = new File(getPath());
			File[] files = path.listFiles(fileNameFilter);
			Iterator<Sound> iterator;
			Sound sound;
			for (File f : files) {
				boolean exists = false;
				iterator = soundList.iterator();
				while (iterator.hasNext()) {
					sound = iterator.next();
					// The name is compared case-insensitively with "<id>.s", so "12.S" still
					// counts as belonging to sound 12.
					if (f.getName().equalsIgnoreCase(sound.id + ".s")) {
						exists = true;
						break;
					}
				}
				// A ".s" file that no list entry claims is removed from the app's storage.
				if (!exists) Core.getApplication().deleteFile(f.getName());
			}
		} catch(Exception e) {
			Logger.error(e);
		}
		
	}
	
	
	/**
	 * Takes a list position, not a sound id; removing the entry shifts every later entry down by
	 * one.
	 */
	public static void deleteSoundFile(int index) {
		Core.getApplication().deleteFile(soundList.get(index).id + ".s");
        soundList.remove(index);
	}
	
	
	public static void addAndSaveSounds(int id) {
		Sound sound = getSoundById(id);
		if(sound != null) {
			// An existing entry is always kept and persisted, even when the new hash is empty and
			// isSaved turns false.
			sound.hash = Utils.getHash(SoundStorage.getPath() + id + ".s");
			sound.isSaved = !sound.hash.equals("");
			SoundStorage.saveSound();
			return;
		}
		sound = new Sound();
		sound.id = id;
		sound.hash = Utils.getHash(getPath() + id + ".s");
		sound.isSaved = !sound.hash.equals("");
		// A new id is only added when its file actually hashed to something.
		if(sound.isSaved) {
			soundList.add(sound);
			SoundStorage.saveSound();
		}
	}
	
	public static void checkSoundsList(ArrayList<Sound> serverSoundsList) {

		boolean isFound;
		//проверим звуки в своей базе, если звук не найден на сервере, то его нужно удалить
		int i = 0, j = 0;
		// The index only advances when an entry is kept, because deleting shifts the next entry
		// into slot i. Example: local [3,5,7] against server [5,7] deletes 3 at i=0, then keeps 5
		// and 7.
		while(i < soundList.size()) {
			isFound = false;
			for(j = 0; j < serverSoundsList.size(); j++) {
				if(soundList.get(i).id == serverSoundsList.get(j).id){
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				SoundStorage.deleteSoundFile(i);
	        } else i++;
		}

		//проверим список id звуков, которые пришли с сервера, теперь мы должны запросить список звуков с их id
		i = 0;
		// Removes from the caller's own list every sound matched by id and by case-insensitive
		// hash, leaving only those to request. Example: server [5 with hash "a", 9] against local
		// [5 with hash "a"] requests just 9; a matching id with a different hash stays in the
		// list.
		while(i < serverSoundsList.size()) {
			isFound = false;
			for (j = 0; j < soundList.size(); j++){
				if(soundList.get(j).id == serverSoundsList.get(i).id){
					//если хеш совпадает, то звук уже сохранен
					if(soundList.get(j).hash.equalsIgnoreCase(serverSoundsList.get(i).hash)){
						isFound = true;
						break;
					}
				}
			}
			if (!isFound) {
	            //если не нашли звук, то его нужно запросить
				i++;
			} else {
	            //если нашли звук, то удалить его их массива для запроса
				serverSoundsList.remove(i);
			}
		}
		if (serverSoundsList.size() > 0) Network.getInstance().sendReqSounds(serverSoundsList);
	}
	
	public static void loadSound() {
        if(soundList == null) soundList = new ArrayList<Sound>();
        
        try {
            Document doc;
            try {
                doc = Utils.loadDatFile(Core.getApplication(), "Sounds.dat");
                if(doc != null) {
                	NodeList list = doc.getElementsByTagName("Version");
                	Element elem;
                	if(list.getLength() > 0) {
            			elem = (Element)list.item(0);
            			// An unreadable "v" attribute falls back to 0.
            			versionSound = Utils.str2Int(elem.getAttribute("v"), 0);
                	}
                	list = doc.getElementsByTagName("Sounds");
                	if(list.getLength() > 0) {
            			soundList.clear();
            			elem = (Element)list.item(0);
            			list = elem.getElementsByTagName("Sound");
                    	for(int i = 0; i < list.getLength(); i++) {
                    		elem = (Element)list.item(i);
                    		Sound s = new Sound();
                    		s.id = Utils.str2Int(elem.getAttribute("id"), -1);
                    		// The file stores only ids, so the hash is always recomputed from the
                    		// ".s" file on load.
                    		s.hash = Utils.getHash(getPath() + s.id + ".s");
                    		s.isSaved = !s.hash.equals("");
							if(s.isSaved) {
                    			soundList.add(s);
                    		} else versionSound = -1;
                    	}
                    	// When entries were dropped, the file is rewritten so it matches the
                    	// trimmed list.
                    	if(list.getLength() != soundList.size()) saveSound();
                	}
                }
                // Orphan cleanup runs after the list is rebuilt and is skipped when
                // FileNotFoundException is raised.
                checkFileInSDCard();
            } catch (FileNotFoundException e) {
            	//файл не найден, будем использовать значения по умолчанию
            }
        } catch(Exception e) {
        	Logger.error(e);
        }
	}
	
	public static void saveSound() {
        try {
			StringBuilder writer = new StringBuilder();
			// Only the version and the ids are written; hash and isSaved are always derived again
			// from the files.
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><TMDriverAndroid><Version v=\"" + versionSound + "\" /><Sounds>");
			//запишем список звуков
			for(Sound s : soundList) {
				writer.append("<Sound id=\"" + s.id + "\" />");
			}
			writer.append("</Sounds></TMDriverAndroid>");
			Utils.saveDatFile(Core.getApplication(), "Sounds.dat", writer);
        } catch(Exception e) {
        	Logger.error(e);
        }
	}

    public static void loadSoundPlayRule() {
        if(soundPlayRuleList == null) soundPlayRuleList = new ArrayList<SoundPlayRule>();
        
        try {
            Document doc;
            try {
                doc = Utils.loadDatFile(Core.getApplication(), "SoundPlayRules.dat");
                
                if(doc != null) {
                	NodeList list = doc.getElementsByTagName("Version");
                	Element elem;
                	if(list.getLength() > 0) {
            			elem = (Element)list.item(0);
            			versionSoundPlayRule = Utils.str2Int(elem.getAttribute("v"), 0);
                	}
                	list = doc.getElementsByTagName("SoundPlayRules");
                	if(list.getLength() > 0) {
            			soundPlayRuleList.clear();
            			elem = (Element)list.item(0);
            			list = elem.getElementsByTagName("SoundPlayRule");
                    	for(int i = 0; i < list.getLength(); i++) {
                    		elem = (Element)list.item(i);
                    		SoundPlayRule spr = new SoundPlayRule();
                    		spr.id = Utils.str2Int(elem.getAttribute("id"), -1);
                    		spr.name = elem.getAttribute("name");
                    		String execHex = "";
                    		try {
                    			execHex = elem.getAttribute("exec");
                    		} catch(Exception e) {
                    			Logger.error("loadSoundPlayRule: exec == " + e.toString());
                    		}
                    		// Every two hex characters form one byte, and an odd trailing
                    		// character is ignored: "0A1" gives one byte, built from '0' and 'A'.
                    		// An absent or failed attribute gives a zero-length array.
                    		int len = execHex.length() / 2;
                    		spr.exec = new byte[len];
                    		for(int byteIndex = 0; byteIndex < len; ++byteIndex) spr.exec[byteIndex] = Utils.hexChars2Byte(execHex.charAt(byteIndex * 2), execHex.charAt(byteIndex * 2 + 1));
                    		soundPlayRuleList.add(spr);
                    	}
                	}
                }
            } catch (FileNotFoundException e) {
            	//файл не найден, будем использовать значения по умолчанию
            }
        } catch(Exception e) {
        	Logger.error(e);
        }
    }
	
	public static void saveSoundPlayRule() {
        try {
			StringBuilder writer = new StringBuilder();
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><TMDriverAndroid><Version v=\"" + versionSoundPlayRule + "\" /><SoundPlayRules>");
			for(SoundPlayRule s : soundPlayRuleList) {
				// The name goes through Utils.textToXml and exec through Utils.exec2String, the
				// counterpart of the hex parsing in loadSoundPlayRule.
				writer.append("<SoundPlayRule id=\"" + s.id + "\" name=\"" + Utils.textToXml(s.name) + "\" exec=\"" + Utils.exec2String(s.exec) + "\" />");
			}
			writer.append("</SoundPlayRules></TMDriverAndroid>");
			Utils.saveDatFile(Core.getApplication(), "SoundPlayRules.dat", writer);
        } catch(Exception e) {
        	Logger.error(e);
        }
	}
	
	
	public static class SoundPlayRule {
		public int id;
		public String name = "";
		public byte[] exec;
	}
	
	public static class Sound {
		public int id;
		public String hash = "";
		public boolean isSaved = false;
	}
}
