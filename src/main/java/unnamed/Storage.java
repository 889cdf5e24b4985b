/*
 * Keeps options and high scores in RMS record stores through one shared instance. The constructor
 * sets defaults: music on, effects off, and levels 1, 5, 9 and 13 unlocked. load overwrites these
 * from the store, and save rewrites the store from scratch. High scores are ten name and score
 * pairs stored as text.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Singleton holding options persisted in the "options" record store: record 1 music, 2 sound
 * effects, 3 the 16 levels, a byte each, nonzero once unlocked.
 */
public final class Storage {
	public boolean musicOn;
	public boolean sfxOn;
	public byte[] unlockedLevels;
	
	private static Storage instance = new Storage();
	
	private Storage() {
		musicOn = true;
		sfxOn = false;
		unlockedLevels = new byte[16];
		for (int i=0; i<16; i++) {
			unlockedLevels[i] = 0;
		}
		unlockedLevels[0] = 1;
		unlockedLevels[4] = 1;
		unlockedLevels[8] = 1;
		unlockedLevels[12] = 1;
	}

	public static Storage getInstance() {
		return instance;
	}
	
	public void load() {

		RecordStore store;
		boolean err;
		
		store = null;
		err = true;
		try {
			store = RecordStore.openRecordStore("options", true);
			try {
				// Each record is read on its own. A missing record 1 or 2 turns that option off
				// rather than back to its default.
				musicOn = (store.getRecord(1)[0] != 0);				
			} catch (Exception e) {
				musicOn = false;
			}
			try {
				sfxOn = (store.getRecord(2)[0] != 0);				
			} catch (Exception e) {
				sfxOn = false;
			}
			try {
				// The stored record replaces the array whatever its length; a missing record keeps
				// the current array.
				unlockedLevels = store.getRecord(3);
			} catch (Exception e) {
			}
			store.closeRecordStore();
			err = false;
			store = null;
		} catch (Throwable e) {
			err = true;
		} finally {
			if (null != store) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		// When the store could not be opened or closed, save writes the current values as a fresh
		// store.
		if (err) {
			save();
		}
	}

	public void save() {
		
		RecordStore store;
		
		try {
			// Deleting first means the new store hands out record IDs from 1, so the three
			// addRecord calls get IDs 1, 2 and 3 as load expects.
			RecordStore.deleteRecordStore("options");
		} catch (Exception e) {
		}
		store = null;
		try {
			store = RecordStore.openRecordStore("options", true);
			byte[] tmp = new byte[1];
			tmp[0] = (byte)(musicOn ? 1 : 0);
			store.addRecord(tmp, 0, tmp.length);
			tmp[0] = (byte)(sfxOn ? 1 : 0);
			store.addRecord(tmp, 0, tmp.length);
			// Exactly 16 bytes are written, so unlockedLevels must hold at least 16 entries.
			store.addRecord(unlockedLevels, 0, 16);
			store.closeRecordStore();
			store = null;
		} catch (Throwable e) {
		} finally {
			if (null != store) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public void loadHiscores(String[] names, int[] scores) {
		
		RecordStore store;
		byte[] data;
		
		store = null;
		try {
			store = RecordStore.openRecordStore("hiscores", true);
			// An empty store leaves the caller's arrays untouched. Otherwise a read or parse
			// failure stops the loop, keeping the entries read so far.
			if (0 != store.getNumRecords()) {
				for (int i=0; i<10; i++) {
					// Entry i uses record 2i+1 for the name and 2i+2 for the score text, so entry
					// 3 uses records 7 and 8.
					int pos = 1 + i*2;
					data = store.getRecord(pos);
					names[i] = new String(data);
					data = store.getRecord(pos + 1);
					scores[i] = Integer.parseInt(new String(data));
				}
			}
			store.closeRecordStore();
			store = null;
		} catch (Throwable e) {
		} finally {
			if (null != store) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public void saveHiscores(String[] names, int[] scores) {
		
		RecordStore store;
		
		try {
			RecordStore.deleteRecordStore("hiscores");
		} catch (Exception e) {
		}
		store = null;
		try {
			store = RecordStore.openRecordStore("hiscores", true);
			// Both arrays need ten entries. A failure partway through is swallowed and leaves a
			// store with fewer records.
			for (int i=0; i<10; i++) {
				byte[] data = names[i].getBytes();
				store.addRecord(data, 0, data.length);
				data = String.valueOf(scores[i]).getBytes();
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Throwable e) {
		} finally {
			if (null != store) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
}
