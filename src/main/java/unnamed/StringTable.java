/*
 * Holds one language's strings as a single text plus an offsets array. load replaces both from a
 * stream, and get returns entry i as the text between offsets i and i+1, caching each substring
 * until the next load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// ********************************************************
// String table
// ********************************************************
public final class StringTable {
	
private static int[] offsets; 
private static String data, cache[];


/**
 * Format: int count, a mode byte, the text (UTF if mode 0, else a char count and chars), then
 * count short deltas. Deltas 5 and 3 give offsets 0, 5, 8, so entry 0 is characters 0 to 4 and
 * entry 1 is 5 to 7. A count of 0 or less returns false and keeps the old table.
 */
public static boolean load (InputStream is) {
	boolean result = false;
	if (is != null) {
		DataInputStream dis = new DataInputStream(is);
		try {	  
			int comLen = dis.readInt();
			if (comLen > 0) {
				int mode = dis.readByte();
				String text;
				if (mode == 0) text = dis.readUTF();
				else {
					int charCount = dis.readInt();
					StringBuffer chars = new StringBuffer();
					for (int i = 0; i < charCount; i++)
						chars.append(dis.readChar());
					text = chars.toString();
				}
				
		        // offsets are stored as deltas
		        int[] offs = new int[Math.min(comLen, 1024) + 1];
				int idx = 0;
				for (int offPos = 1; offPos <= comLen; offPos++) {
					idx += dis.readShort();
					if (offPos >= offs.length) {
						int[] grown = new int[Math.min(offs.length * 2, comLen + 1)];
						System.arraycopy(offs, 0, grown, 0, offs.length);
						offs = grown;
					}
					offs[offPos] = idx;
				}
				// the new table replaces the old one only once it has been read whole
				data = text;
				offsets = offs;
				
				cache = new String[comLen];
				
				result = true;
			}
		} catch (IOException ioe) {
			result = false;
		} finally {
			try { dis.close(); is.close(); } catch (IOException ioe) { }
		}	
	}
	return result;
}

public static String get(int which) {
	if (cache[which] == null) {
		cache[which] = data.substring(offsets[which], offsets[which + 1]);
	}
	return cache[which];
}

}
