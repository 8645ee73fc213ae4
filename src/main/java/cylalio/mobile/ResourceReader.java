package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/*
 * Random numbers, the settings string and the saved records of the game.
 * The settings are one string of "field=value;" entries, kept in the record store "SETTINGS".
 */
public final class ResourceReader
{
	private static final String SETTINGS = "SETTINGS";

	private static final Random random = new Random();

	/* 0 ... n-1 */
	public static int nextInt(int n)
	{
		// A bound of zero or less returns 0, which also keeps the % below from dividing by zero.
		if (n <= 0) {
			return 0;
		}
		// The >>> 1 clears the sign bit, so the remainder lies in 0..n-1 even for negative
		// nextInt() results.
		return (random.nextInt() >>> 1) % n;
	}

	/* the stored settings, "" when there are none */
	public static String readSettings()
	{
		byte[] data = readRecord(SETTINGS);
		// getBytes() in saveSettings and new String here both use the platform default encoding,
		// so the round trip matches.
		return data == null ? "" : new String(data);
	}

	public static void saveSettings(String settings)
	{
		saveRecord(SETTINGS, settings.getBytes());
	}

	public static boolean readBooleanField(String settings, int field, boolean def)
	{
		return readIntField(settings, field, def ? 1 : 0) != 0;
	}

	public static int readIntField(String settings, int field, int def)
	{
		String value = readStringField(settings, field, null);
		// A stored value that is not a number throws NumberFormatException rather than returning
		// def.
		return value == null ? def : Integer.parseInt(value);
	}

	public static String readStringField(String settings, int field, String def)
	{
		// The leading ';' anchors the key at an entry start, so field 1 never matches inside
		// "11=5;" or a value such as "x=31=".
		String text = ";" + settings;
		String key = ";" + field + "=";
		int at = text.indexOf(key);
		if (at < 0) {
			return def;
		}
		at += key.length();
		// Relies on every entry ending in ';', as setStringField always writes it.
		return text.substring(at, text.indexOf(';', at));
	}

	public static String setIntField(String settings, int field, int value)
	{
		return setStringField(settings, field, String.valueOf(value));
	}

	/* the settings with the field set to value */
	public static String setStringField(String settings, int field, String value)
	{
		String old = readStringField(settings, field, null);
		if (old != null) {
			String entry = field + "=" + old + ";";
			// Searching in ";" + settings gives the index of the entry's leading ';', which is the
			// entry's own start in settings.
			int at = (";" + settings).indexOf(";" + entry);
			// The old entry is cut out and the new one appended last: "0=1;3=7;" with field 0 set
			// to 0 becomes "3=7;0=0;".
			settings = settings.substring(0, at) + settings.substring(at + entry.length());
		}
		return settings + field + "=" + value + ";";
	}

	/* the record kept under name, null when there is none */
	public static byte[] readRecord(String name)
	{
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				// Only record 1 is used; an empty store reads as null.
				return store.getNumRecords() == 0 ? null : store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A store that does not exist (opened without create) and any read error both give
			// null.
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data)
	{
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// The first save adds record 1 and later saves overwrite it, so the store never
				// holds more than one record.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("ERROR: ResourceReader.saveRecord " + name + " " + e);
		}
	}
}
