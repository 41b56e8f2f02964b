/*
 * Static helpers over MIDP record stores. Each call opens the named store, does one operation and
 * closes it in a finally block, so no store handle stays open between calls. Failures are caught
 * and printed, and the caller gets a default instead: false, 0 or null. `recreateStore` is the
 * only method that opens with create set to true, so the others need the store to exist already.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil {

	public RecordStoreUtil() {
	}

	public static void recreateStore(String name) {
		try {
			String recordNames[] = RecordStore.listRecordStores();
			// `listRecordStores` returns null when the MIDlet owns no stores, hence the null
			// check.
			for (int i = 0; recordNames != null && i < recordNames.length; i++)
				if (recordNames[i].equals(name))
					deleteRecordStore(name);

			// After deletion, reopening with create set to true leaves an empty store of the same
			// name.
			RecordStore record = RecordStore.openRecordStore(name, true);
			record.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean appendRecord(String name, byte data[]) {
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			try {
				// Closing in finally releases the store even when the add throws.
				record.addRecord(data, 0, data.length);
			} finally {
				record.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static int readInt(String name, int index) {
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			byte data[];
			try {
				// Reads record 4 whatever `index` holds.
				data = record.getRecord(4);
			} finally {
				record.closeRecordStore();
			}
			if (data != null) {
				int result = 0;
				int h;
				for (int i = 0; i < data.length; i++) {
					// Little-endian: bytes {0x10, 0x27} give 0x10 + (0x27 << 8) = 16 + 9984 =
					// 10000.
					h = (data[i] & 0xFF) << (i * 8);
					result += h;
				}

				return result;
			} else {
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static byte readByte(String name, int recordId) {
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			try {
				// If the record holds no data, indexing fails inside the try and the method
				// returns 0.
				return record.getRecord(1)[0];
			} finally {
				record.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static byte[] readRecord(String name, int recordId) {
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			try {
				return record.getRecord(recordId);
			} finally {
				record.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String readString(String name, int recordId) {
		String out = null;
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			byte data[];
			try {
				data = record.getRecord(recordId);
			} finally {
				record.closeRecordStore();
			}
			// An empty record gives "", while a failure gives null, so callers can tell the two
			// apart.
			if (data == null)
				out = "";
			else
				out = new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
		return out;
	}

	public static boolean exists(String name) {
		boolean exists = false;
		try {
			// Opening with create set to false throws when the store is missing, which leaves
			// `exists` false.
			RecordStore record = RecordStore.openRecordStore(name, false);
			if (record != null)
				exists = true;
			record.closeRecordStore();
		} catch (Exception e) { }
		return exists;
	}

	public static void deleteRecordStore(String name) {
		try {
			String names[] = RecordStore.listRecordStores();
			// Deletes only a name that is listed, so a missing store is skipped rather than passed
			// to `RecordStore.deleteRecordStore`.
			for (int i = 0; i < names.length; i++)
				if (names[i].equals(name)) {
					RecordStore.deleteRecordStore(name);
					break;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeRecord(String name, int recordId, byte buf[]) {
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			try {
				// `setRecord` replaces an existing record, so `recordId` must already exist, for
				// example from `appendRecord`.
				record.setRecord(recordId, buf, 0, buf.length);
			} finally {
				record.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeString(String name, int recordId, String data) {
		try {
			RecordStore record = RecordStore.openRecordStore(name, false);
			try {
				// Encodes as UTF-8 to match the decoding in `readString`.
				byte b[] = data.getBytes("UTF-8");
				record.setRecord(recordId, b, 0, b.length);
			} finally {
				record.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
