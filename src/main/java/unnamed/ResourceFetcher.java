/*
 * Loads a language pack, either the one bundled at resourcePath or one fetched from a URL, and
 * keeps its four blocks as records in store 24 with an index of their record ids in store 23. The
 * string table from the pack then supplies the menu URL, language name, version and command
 * labels. The class also remaps device keys to keypad codes, builds and submits a share form, and
 * saves a linked file into a folder the user picks. Shared static state couples the calls:
 * detectDevice must set keyMode before mapKey changes anything, and readConfig must write both
 * stores before getPacked and verifyConfig can read them. The mode field decides how loadUrl
 * treats fetched data.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

public class ResourceFetcher extends AppContext {

	/**
	 * Playlist entries, each a String[3], rebuilt by loadUrl in mode 3; getCurrentUrl reads field
	 * 0 of the entry at the loader's current index.
	 */
	public Vector entries = new Vector();
	/**
	 * 0 means inactive and makes loadUrl return false at once; 1 and 2 load a single pack, 2 also
	 * treating a failed fetch like a finished one; 3 loads a playlist.
	 */
	public byte mode = 0;
	public static String shareUrl;
	public static String baseUrl;
	public Command shareCommand = new Command(StringTable.get(427), (short) -1);

	
	public ResourceFetcher (WebClient webclient) {
		super(webclient);
		// the share server, a setting: the form is sent to it, its picture page is at the same address
		shareUrl = baseUrl = StringUtil.getProperty("share.url");
	}
	
	
	

	/**
	 * -1 makes mapKey return every code unchanged; detectDevice sets it to 0 or 3, selecting a
	 * column of keyMap.
	 */
	private static int keyMode = -1;
	/**
	 * keyMap[0][m] lists key names and keyMap[1][m] holds the keypad character at the same
	 * position, so the two strings of one mode have equal length; in mode 0 the name "r" is at
	 * index 0 and maps to "1".
	 */
	private static String[][] keyMap = 
		{
		{ 
		"rtyfghvbnmuj",
		"qwertyuiopjh",
		"ertyuidfghjkcvbnm ",
		"ertyuidfghjkcxvbnm \ufffd\ufffc",
		"ertdfgxcv+zb"
		},
		{
		"1234567890*#",
		"1234567890*#",
		"112233445566778890",
		"1122334455667788990*#",
		"1234567890*#"
		}
		};
	  
	/**
	 * Looks up the lowercased key name in keyMap[0][keyMode] and returns the character code of the
	 * keypad symbol at the same index, 48 to 57 for digits, 42 for star and 35 for hash; with
	 * keyMode 0, a key named "t" gives "2" and returns 50. Any exception returns the original
	 * code.
	 */
	public final int mapKey(int keyCode) {
		
		if (keyMode < 0) return keyCode;
		int key = keyCode;
		
		try {
			String keyName = null; 
			
			// An invalid code leaves keyName null, so only the mode 3 fallback below can change
			// the key.
			try { keyName = getKeyName(keyCode).toLowerCase(); } 
			catch (IllegalArgumentException e) {} // invalid key code
			
			if (keyName != null) {
				if (keyName.equals("space")) keyName = " ";
				int idx;
				// Only one-character names are looked up, so multi-letter names such as "shift"
				// fall through to the fallback.
				if (keyName.length() == 1 && (idx = keyMap[0][keyMode].indexOf(keyName)) >= 0) {
					String s = keyMap[1][keyMode].substring(idx, idx+1);
					if (s.equals("0")) return 48;
					if (s.equals("1")) return 49;
					if (s.equals("2")) return 50;
					if (s.equals("3")) return 51;
					if (s.equals("4")) return 52;
					if (s.equals("5")) return 53;
					if (s.equals("6")) return 54;
					if (s.equals("7")) return 55;
					if (s.equals("8")) return 56;
					if (s.equals("9")) return 57;
					if (s.equals("*")) return 42;
					if (s.equals("#")) return 35;
					return key;
				}
			}

			// In mode 3, codes 2 and 5 that matched no mapped name become star (42) and hash (35).
			if (keyMode == 3) {
				if (keyCode == 2) key = 42;
				else if (keyCode == 5) key = 35;
			}

		} catch (Exception e) { }
		return key;
	}

	/**
	 * Matches lowercase literals only, so the caller must pass a lowercased user agent; an agent
	 * matching no known prefix leaves keyMode as it was, -1 at start.
	 */
	public static void detectDevice(String ua) {
		if (ua.indexOf("e61") >= 0 || ua.indexOf("e62") >= 0 || ua.indexOf("e63") >= 0 || ua.indexOf("e71") >= 0 || ua.indexOf("e72") >= 0) {
			keyMode = 0;
		} else if (ua.startsWith("nokia9300/") || ua.startsWith("nokia9300i/")) {
			keyMode = 0;
		} else if (ua.startsWith("nokia9500/")) {
			keyMode = 0;
		} else if (ua.startsWith("nokiac3-00/")) {
			keyMode = 0;
		} else if (ua.startsWith("sonyericssonp1") || ua.startsWith("sonyericssonm600") || ua.startsWith("sonyericssonm608c")) {
			keyMode = 3;
		} else {
			return;
		}
	}

	/**
	 * Keeps the stored pack when it verifies and its language matches the current one; otherwise
	 * it reads the bundled pack into the stores. Returns true only when a pack ended up loaded and
	 * applied.
	 */
	public static boolean loadConfig () {
		
		boolean state = verifyConfig ();
		Resources.setEnabled(false);
		if (state) {
			// &= runs only on a verified pack, so a language mismatch alone forces the bundled
			// pack to be read.
			state &= NaviManager.language.equals(AppContext.loadedLanguage); 
		}	
		if (! state ) {
			DataInputStream is = new DataInputStream (ResourceFetcher.class.getResourceAsStream(resourcePath));
			state = readConfig(is);
			try { is.close(); } catch (IOException e) { }
		}
		
		if (state) applyConfig ();		
		return state;
	}
		
	/**
	 * A pack is four length-prefixed blocks in fixed order: config A, config B, extra list, string
	 * table. The string table is loaded first as a check, so a stream that is not a pack returns
	 * false before store 24 is cleared.
	 */
	private static boolean readConfig (DataInputStream is) {
		boolean result = false;
		try {
			byte[] configA = readBlock (is);
			byte[] configB = readBlock (is);
			byte[] extraList = readBlock (is);
			byte[] stringTable = readBlock (is);
			if (stringTable == null || !StringTable.load(new ByteArrayInputStream(stringTable))) return false; // not a pack: the stored one stays

			Resources.clearStore(Resources.stores[24]);
			int configAId = Resources.addRecord(Resources.stores[24], configA);
			int configBId = Resources.addRecord(Resources.stores[24], configB);
			int extraListId = Resources.addRecord(Resources.stores[24], extraList);
			int stringTableId = Resources.addRecord(Resources.stores[24], stringTable);

			// index: one byte per stored record id
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// ByteArrayOutputStream.write keeps only the low eight bits of each id, so the index
			// holds one byte per block in the order getPacked expects: 0 config A, 1 config B, 2
			// extra list, 3 string table.
			out.write(configAId); out.write(configBId);
			out.write(extraListId); out.write(stringTableId);
			
			Resources.writeStore(Resources.stores[23], out.toByteArray());
			recordIds = null;
			// The cached index is replaced by a fresh read so that getPacked uses the new ids;
			// verifyConfig then reloads the string table from the stored record as the final
			// check.
			recordIds = Resources.readStore(Resources.stores[23]);
			
			result = verifyConfig ();
		} catch (Exception e) { }
		return result;
	}
	
	/**
	 * Cached copy of the index in store 23, read lazily by getPacked; byte i is the record id of
	 * block i.
	 */
	private static byte[] recordIds = null;

	/**
	 * Must run after a string table has loaded, since it copies entries 569 and 563 and the parsed
	 * version into global settings.
	 */
	private static void applyConfig () {
		NaviManager.adviseMenuUrl = StringTable.get(569);
		AppContext.languageName = StringTable.get(563);
		AppContext.languageVersion = readVersion ();
	}						

	/**
	 * Loads the string table from stored block 3 as a side effect, so a successful check also
	 * replaces the table in memory; returns false when no index or record exists.
	 */
	private static boolean verifyConfig () {
		
		byte[] ba = null;
		if ((ba = getPacked ((byte) 3)) == null) return false;
		ByteArrayInputStream bais = new ByteArrayInputStream(ba);
		return StringTable.load(new DataInputStream (bais));
		
	}


	
	/**
	 * Returns null when no index has been stored yet; otherwise it reads the record whose id sits
	 * at position index.
	 */
	private static byte[] getPacked (byte index) {
		if (recordIds == null) recordIds = Resources.readStore(Resources.stores[23]);
		if (recordIds == null) return null;
		return Resources.readRecord(Resources.stores[24], recordIds [index]);
	}

	public static String[] getHostList () {
		String s = StringTable.get(568);
		return StringUtil.split(s, ",");
	}
	public static String[] getPathList () {
		String s = StringTable.get(567);
		return StringUtil.split(s, ",");
	}
	/**
	 * Entry 566 parsed as a short; a missing or non-numeric entry gives 0.
	 */
	private static short readVersion () {
		short ver = 0;
		try { ver = Short.parseShort (StringTable.get(566)); } catch (Exception e) { }
		return ver;

		
	}
	/**
	 * Block 2 is decoded as UTF-8 text and split on commas; a decoding failure passes null to
	 * split.
	 */
	public static String[] getExtraList () {
		byte[] ba = getPacked((byte) 2);
		String extra = null;
		try { extra = new String (ba, "utf8"); } catch (Exception e) {}
		return StringUtil.split(extra, ",");	
	}
	public static byte[] getConfigA () { return getPacked ((byte) 0);	}	
	public static byte[] getConfigB () { return getPacked ((byte) 1);	}	

	/**
	 * A block is a big-endian int length followed by that many bytes, read in chunks of at most
	 * 4096; a length of 10000 takes reads of 4096, 4096 and 1808 bytes when each read fills its
	 * request. Length 0 gives an empty array, and end of stream before the length is reached gives
	 * null.
	 */
	private static byte[] readBlock(DataInputStream is) {
		byte[] ret = null;
		try {
			int l = is.readInt();
			// grow with the data actually present instead of trusting the declared length
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(l, 4096));
			byte[] buf = new byte[Math.min(l, 4096)];
			int remaining = l;
			while (remaining > 0) {
				int n = is.read(buf, 0, Math.min(buf.length, remaining));
				if (n < 0) throw new EOFException();
				out.write(buf, 0, n);
				remaining -= n;
			}
			ret = out.toByteArray();
		} catch (IOException e) { }
		return ret;
	}


	/**
	 * Makes up to three attempts, each closing the previous connection first: 200 ends the loop,
	 * 300 to 307 follows Location resolved against the current URL and uses up an attempt, and an
	 * IOException also uses one. So 302, 302, 200 just succeeds, while a third redirect leaves a
	 * non-200 code and returns null. Cancellation stops both the attempts and the body read.
	 */
	private static byte[] fetchUrl (String url) {
	
		final int maxRetry = 3;
		int code = -1;
		HttpConnection hc = null;
		ResponseStream is = null;
		ByteArrayOutputStream baos = null;

		for (int tries = maxRetry; tries-- > 0;) {

			if (WebClient.instance.loader.isCancelled()) break;
			
			try {	
				StringUtil.close(hc);
				hc = null;
				// hent
				String[] urlParts = UrlUtil.splitUrl (url);
				hc = (ProgressListener.openConnection("http://", urlParts[0], urlParts[1]));
				hc.setRequestMethod(HttpConnection.GET);
				// Asks for gzip first, with identity as the second choice.
				hc.setRequestProperty("Accept-Encoding","gzip;q=1.0,identity;q=0.8");
				
				RequestTracker.getInstance().addHeaders(urlParts[0], urlParts[1], hc);
				code = hc.getResponseCode();
				RequestTracker.getInstance().processResponse(urlParts[0], hc);
				if (code == HttpConnection.HTTP_OK) break;
				// redirect
				if (code >= HttpConnection.HTTP_MULT_CHOICE && code <= HttpConnection.HTTP_TEMP_REDIRECT) {
					String redirectUrl = hc.getHeaderField("Location");
					if (StringUtil.isEmpty(redirectUrl)) break;
					// A Location equal to the current URL retries the same address on the next
					// attempt.
					if (redirectUrl.equals(url)) continue; // go again
					url = UrlUtil.resolve (url, redirectUrl);
					continue; // go again
				}
			} catch (IOException e) {
				/* ignorer dette feil */
			}
		}
		
		if (code != HttpConnection.HTTP_OK) {
			StringUtil.close(hc);
			return null;
		}
		try {
			is = ProgressListener.openStream(hc, new int[1]);
			
			int dat = -1; baos = new ByteArrayOutputStream();
			// The body is read one byte at a time so cancellation is checked after every byte; any
			// exception while reading returns null.
			while ((dat = is.read()) >= 0)
			{
				baos.write(dat);
				if (WebClient.instance.loader.isCancelled()) return null;
			}
			return baos.toByteArray();
		}
		catch (Exception e) {
		} finally {
			StringUtil.close(is);
			StringUtil.close(baos);
			StringUtil.close(hc);
		}
		
		return null;
	}

	
	/**
	 * Returns false only when inactive, and true otherwise; the outcome is reported through loader
	 * states: 4 for an empty URL, an applied pack, or a failed fetch in mode 2 or with a page
	 * already shown; 7 for other failures; 3 while a pack is parsed; 1 once a playlist is set.
	 */
	public final boolean loadUrl (String url) {
		
		if (mode == 0) return false;
		if (StringUtil.isEmpty(url)) {
			WebClient.instance.loader.setState((byte) 4);
			return true;
		}
		
		byte[] data = fetchUrl (url);

		if (data == null) {
			if (mode == 2 || WebClient.instance.loader.hasPage()) {
				WebClient.instance.loader.setState((byte) 4);
			} else {
				WebClient.instance.loader.setState((byte) 7);
			}
			return true;
		}
		
		// A playlist is entries separated by ";" with fields separated by ","; "u1,a,b;u2,c,d;"
		// gives two entries, since the empty trailing token is skipped. An entry with fewer than
		// three fields throws and sets state 7.
		if (mode == 3) { // spillelist
			try {	
				String[] tokens = StringUtil.split(StringUtil.toText (data), ";");
				entries = new Vector();
				for (int i = 0; i < tokens.length; i++) {
					if (StringUtil.isNotEmpty(tokens[i])) {
						String[] p = StringUtil.split(tokens[i], ",");
						entries.addElement(new String[]{p[0], p[1], p[2]});
					}
				}
				WebClient.instance.loader.setEntries(entries); 
				WebClient.instance.loader.setState((byte) 1);
				
			} catch (Exception e) {
				WebClient.instance.loader.setState((byte) 7);  		// feil
			}
		} else if (mode == 1 || mode == 2) { // enkel-fil
			
			WebClient.instance.loader.setState((byte) 3);
			ByteArrayInputStream bais = null;
			DataInputStream is		= null; 
			
			try {
				bais = new ByteArrayInputStream(data);
				is =  new DataInputStream(bais);

				// readConfig stores and verifies the pack, so the labels below are read from the
				// new string table.
				if (readConfig(is)) {
					applyConfig();
				} else throw new IOException("not a language pack");
									
				// Title and soft-key commands are rebuilt so the interface switches to the new
				// language at once.
				AppContext nm = AppContext.getInstance();
				nm.title = StringTable.get(197);
				nm.selectCommand = new Command (StringTable.get(422), (short) -1);
				nm.backCommand = new Command (StringTable.get(423), (short) -1);
				nm.menuCommand = new Command (StringTable.get(429), (short) -1);
				shareCommand = new Command (StringTable.get(427), (short) -1);
				WebClient.instance.loader.setState((byte) 4);
		
			} catch (Exception e) {
				WebClient.instance.loader.setState((byte) 7);  		// feil
			} finally {
				StringUtil.close(bais);
				StringUtil.close(is);
			}
		}

		return true;
	}
	
	/**
	 * Does nothing while inactive; otherwise starts a background ProgressListener with the
	 * LOAD_LANGUAGE action.
	 */
	public final void startLoading () {
		if (! isActive()) return;
		ProgressListener pt = new ProgressListener (null);
		pt.action = ProgressListener.LOAD_LANGUAGE;
		pt.options |= ProgressListener.BACKGROUND;
		pt.start();
	}
	public final boolean isActive () { return mode != 0; }
	public final boolean isPlaylist () { return mode == 3; }
	public final boolean isSingle () { return mode == 1; }

    /**
     * Needs a loaded playlist and a current index inside it, or elementAt throws.
     */
    public final String getCurrentUrl() { return ((String[]) entries.elementAt(WebClient.instance.loader.currentIndex))[0]; }

	/**
	 * Acts only on items of type 2: folders are entered, and a file is sent as install request
	 * (74, 2) when useHttpClient is 2, or is 0 and the name ends in ".jar". Every other case,
	 * including when installing is not allowed, shows string 646.
	 */
	public static void handleClick (Item focused, PathPicker fb) {
		if (focused.type != 2) return;
		
		if (fb.isFolder(focused)) {
			fb.enter(focused);
			return;
		} else if (AppInfo.canInstall()) {
			if (Resources.useHttpClient == 2 || 
			    (Resources.useHttpClient == 0 && FileHandle.getExtension(focused.name).equals(".jar"))
			   ) {
				fb.owner.request((byte) 74, (byte) 2, focused);
				return;
			}
		} 
		fb.owner.showToast(StringTable.get(646));
	}

	public static void addDefaults (Vector items) {
		items.addElement (new Object[]{	StringTable.get(529), new short[] {-1024, -1111} });

	}

	
	/**
	 * Skips 12 bytes and then two length-prefixed fields (readLength plus 2 each), reads the next
	 * string, takes the text between "locale-" and the following "%", and splits it on "|" into
	 * "version,locale" pairs. It returns the locale whose version equals languageVersion:
	 * "locale-3,nb|4,en%" with version 4 gives "en". With no "%" after the marker the substring
	 * throws and null is returned.
	 */
	public static final String extractLocale (byte[] ba) {

		int i = 12;
		for (int k = 0; k < 2; k++) i += StringUtil.readLength (ba, i) + 2;
		
		try {
			String userAgent = StringUtil.readString (ba, i);
			String localeTerm = null;		
			if (StringUtil.isNotEmpty(userAgent)) {
				i = userAgent.indexOf("locale-");
				if (StringUtil.isNotEmpty(userAgent) && i >= 0 && i < userAgent.length()) {
					int end = userAgent.indexOf("%", i);
					localeTerm = userAgent.substring(i + "locale-".length(), end);
				}
				if (StringUtil.isNotEmpty(localeTerm) && StringUtil.isNotEmpty(String.valueOf(AppContext.languageVersion))) {
					String[] localeTerms = StringUtil.split(localeTerm, "|");
					for (int k = 0; localeTerms != null && k < localeTerms.length; k++) {
						int j = 0;
						if ((j = localeTerms[k].indexOf(',')) < 0) continue;
						if (StringUtil.isNotEmpty(localeTerms[k]) && 
							localeTerms[k].substring(0, j).equals(String.valueOf(AppContext.languageVersion))
							)
						return localeTerms[k].substring(j+1);
					}
				}
			}

		} catch (Exception e) {
		}


		return null;
	}
	
	/**
	 * Needs theme images and a share URL, otherwise it shows string 157. Source 15 is clipboard
	 * text passed through unchanged; other sources derive the text from the page: an external page
	 * shares referer and URL, an internal one clears both. Type -1 replaces the text with fixed
	 * strings. The built form goes into a new window with share and cancel soft keys.
	 */
	private void showShareDialog (String referer, String pageUrl, String text, int source, int type, String formName, int imageIndex, int maxTextLength, String shareUrl, String imgSubmitAction, boolean internalSubmit, String imgSubmitHint, String wapInputHint, String wapSubmitHint) {

		if (WebClient.instance.getTheme().images == null || StringUtil.isEmpty(shareUrl)) {
			AppContext.getInstance().showToast(StringTable.get(157));
			return;
		}
		
		AppContext nm = AppContext.getInstance();
		Window win  = nm.activeWindow();
		if (win == null) return;
		
		Form frm = win.currentForm();
		String msg = text;
		String attachUrl = null;
		
		boolean resource = false;
		boolean attachFile = false;
		
		if (source != 15) {

			if (StringUtil.isNotEmpty(pageUrl)) {
				resource = ! UrlUtil.isInternal(pageUrl);
				// && binds tighter than ||, so an image, audio or video form counts only when
				// source is 8.
				attachFile = UrlUtil.allowsAttachment(pageUrl) || source == 8 && (frm.isImage() || frm.isAudio() || frm.isVideo());
			}

			if (resource) {
				if (type == -1) {
					msg = StringTable.get(481) + StringTable.get(482);
				} else {
					msg = StringUtil.append(referer, " " + pageUrl);
				}
			} else {
				if (type == -1) {
					msg = StringTable.get(480) + StringTable.get(482);
				} else {
					// Both cleared, so the content input starts empty.
					msg = attachUrl = null;
				}
				pageUrl = referer = null;
			}
			// Text longer than maxTextLength is cut to its first maxTextLength characters, so 200
			// characters with a limit of 140 keep 140.
			if (StringUtil.isNotEmpty(msg) && msg.length() > maxTextLength) msg = msg.substring(0, maxTextLength);
			if (StringUtil.isNotEmpty(attachUrl) && attachUrl.length() > maxTextLength) attachUrl = attachUrl.substring(0, maxTextLength);
		}
		
		
		Form ad = buildForm (referer, pageUrl, msg, attachUrl, attachFile, type, formName, imageIndex, maxTextLength, shareUrl, imgSubmitAction, internalSubmit, imgSubmitHint, wapInputHint, wapSubmitHint);
		Window win2 = new Window (nm, (byte) 13);
		win2.setSoftKeys(shareCommand, nm.cancelCommand);
		win2.setForm(ad);
		nm.pushWindow(win2);
		nm.refresh();
	}

	/**
	 * Builds a header block with the theme image and a hint, then a form posting to shareUrl that
	 * carries hidden title and url fields, a link to imgSubmitAction, the content input, an
	 * optional picture field, two hints, and hidden type and wap fields.
	 */
	private static Form buildForm (String referer, String pageUrl, String msg, String attachUrl, boolean attachFile, int type, String formName, int imageIndex, int maxTextLength, String shareUrl, String imgSubmitAction, boolean internalSubmit, String imgSubmitHint, String wapInputHint, String wapSubmitHint) {

		Form ad =  Form.create(2, 3);
		ad.setLayout(1);
		ad.setMethod(2);
		ad.beginForm();
		ad.setName(formName);
		ad.setAction("ext:lp:lp_share");

		
		ad.setMargins(StringUtil.pack (0, 8));
		ad.beginBody();   
			ad.setStyle(3, 14151423);
			ad.setStyle(13, Form.font(0));
			ad.setStyle(11, Form.pair(0, 1));
			ad.setStyle(18, 12969722);
			ad.setStyle(9, Form.pair(0, 2));
			ad.setStyle(10, Form.pair(2, 2));

			ad.beginBlock();
				byte[] bimg = null;
				byte[] imgUrl = null;

				// A bad image index or entry shape leaves both arrays null, and the form gets an
				// image with no data.
				try {
					Object[] o = null;
					if ((o = (Object[]) WebClient.instance.getTheme().images.elementAt(imageIndex)) != null) {
						bimg = (byte[]) o[2];
						imgUrl = StringUtil.toBytes((String)o[1]);
					}
				} catch (Exception e) { }
				ad.addImage(imgUrl, null, bimg);
				ad.setStyle(2, 3618615);
				ad.addText(imgSubmitHint);
	
				ad.endBlock();
			ad.newLine();

			
		ad.setStyle(3, 16251644);
		ad.setStyle(13, Form.font(1));
		ad.setStyle(11, Form.pair(1, 1));
		ad.setStyle(18, 14937329);
		ad.setStyle(16, 14937329);
		ad.setStyle(10, Form.pair(5, 5));
		ad.beginBlock();

    	
		// urlIdx ties every hidden field and input below to the form added here.
		int urlIdx = ad.addForm(shareUrl, 1, 1, "UTF-8", null);
		ad.addHidden (urlIdx, "title", null, referer);
		ad.addHidden (urlIdx, "url", null, pageUrl);
		
		ad.newLine();
		ad.setStyle(2, 255);
		ad.setStyle(8, 103);
		ad.beginBlock();
		ad.beginLink(imgSubmitAction, null);
		ad.addText(StringTable.get(536));
		ad.endLink();
		ad.newLine();
		ad.endBlock();
		   // Prefills with msg, falling back to attachUrl when msg is empty.
		   ad.addInput(urlIdx, "content", null, StringUtil.isNotEmpty(msg)? msg : attachUrl, null, ad.currentFont, 4, maxTextLength, -1, 2, 1, false);
		   // A picture field is added only when internalSubmit is set; it accepts jpg, png and
		   // gif.
		   if (internalSubmit) {
			   byte[] mts = StringUtil.toBytes(StringTable.get(533));
			   ad.addFileInput(urlIdx, "file", null, null, mts, "jpg,png,gif", 1048576, ad.currentFont, 0, 8);
			   ad.newLine();
			   
		   } 
		
		ad.endBlock();
 		
		ad.beginBlock(); 
		ad.setStyle(2, 3618615);   
		ad.addText(wapInputHint);
	
		ad.newLine();
		ad.addText(wapSubmitHint);
		ad.newLine();

		ad.endBlock();		
		ad.beginBlock(); 
		ad.addHidden (urlIdx, "type", null, "" + type);
		// "1" when the page allowed an attachment, otherwise "0".
		ad.addHidden (urlIdx, "wap",  null, attachFile ? "1" : "0");
		ad.endBlock();
		ad.endBody();

		return ad;
	}
	
    
    /**
     * Returns without a dialog while the window is loading or has no form; shares the form's
     * referer and URL as source 8, with a link address built from baseUrl and the type.
     */
    public static void sharePage (int type, String formName, int imageIndex, int maxTextLength, boolean internalSubmit, String imgSubmitHint, String wapInputHint, String wapSubmitHint) {
       	Window win = AppContext.getInstance().activeWindow();
       	Form frm = win.currentForm();
    	if (win.isLoading() || frm == null) return;

    	String refUrl = frm.getReferer();
    	String pageUrl = frm.url;
    	
    	String formUrl = StringUtil.join("ext:wo:" , baseUrl, "?type=" + type);
    	WebClient.fetcher.showShareDialog(refUrl, pageUrl, null, 8, type, formName, imageIndex, maxTextLength, shareUrl, formUrl, internalSubmit, imgSubmitHint, wapInputHint, wapSubmitHint);
    }
    
    /**
     * Shares the clipboard text as source 15, with no referer or page URL, so showShareDialog
     * keeps the text as given.
     */
    public static void shareClipboardText (
    		int type, 
    		String formName, 
    		int imageIndex, 
    		int maxTextLength, 
    		boolean internalSubmit, 
    		String imgSubmitHint, 
    		String wapInputHint, 
    		String wapSubmitHint) {
    	
    	Window win = AppContext.getInstance().activeWindow();
    	if (win.isLoading()) return;
    	String msg = Clipboard.getInstance().getText();   	
       	String formUrl = StringUtil.join("ext:wo:" , baseUrl, "?type=" + type);

    	WebClient.fetcher.showShareDialog(null, null, msg, 15, type, formName, imageIndex, maxTextLength, shareUrl, formUrl, internalSubmit, imgSubmitHint, wapInputHint, wapSubmitHint);

    }

    
    /**
     * Reads the content and file fields from the current form; when both are empty it shows string
     * 540 and sends nothing. The picture bytes come from element 0 of attachment 1, or stay null.
     * After submitting it closes the share window, counts a request on the parent form and runs
     * action 2.
     */
    public static void sendShare () {
    	
       	AppContext nm = AppContext.getInstance();
       	Window win = nm.activeWindow();
       	Form frm = win.currentForm();
       	
    	String[][] boxInfo = frm.submitter.getFields(); 
    	
    	String content = FormUtil.getValue(boxInfo[0], boxInfo[1], "content");
    	String fileName = FormUtil.getValue(boxInfo[0], boxInfo[1], "file");

   		if (StringUtil.isEmpty(content) && StringUtil.isEmpty(fileName)) {
    		AppContext.getInstance().showToast(StringTable.get(540));
   			return;
   		}
   		
   		Vector results = null;
   		byte[] file = null;
   		try {
   			results = (Vector) frm.attachments.elementAt(1);
   			file = (byte[]) results.elementAt(0);
   		} catch (Exception e) {
   			// no picture attached: the text goes alone
   		}
   		
   		frm.submitter.submit (file, nm, nm.getParentWindow());
   		win.close ();

   		win.parent.currentForm().requestCount++;
   		nm.handleAction(2);
       	
    }
    
	public static void downloadCurrent () {
		Window win  = AppContext.getInstance().activeWindow();
		Form frm = win.currentForm();
		
		String fileUrl = frm.getDownloadUrl();
		if (StringUtil.isEmpty(fileUrl)) return;
        String ext = fileUrl;

        if (ext != null) {
        	ext = ext.substring(ext.lastIndexOf('/') + 1);
        	int index = ext.indexOf('?');
        	if (index != -1) ext = ext.substring(0, index);
        } 
				
		String msg = buildUrl("ext:add_dl/", new String[]{fileUrl, frm.url, RequestTracker.getInstance().getCookies(frm.url), ext, null, null});
		AppContext nm = AppContext.getInstance();
   		nm.openUrl(msg);
	}
	
	/**
	 * Opens an "ext:add_dl/" address (downloadCurrent; AppContext.buildUrl): {file url, page url,
	 * the page's cookies, file name}. A window names the file, and the directory picker
	 * (FileBrowser mode DIRECTORY_PICKER) over it asks for the folder; once one is chosen (setItemText), the
	 * file is fetched with the cookies and saved in that folder, and a toast tells where it went
	 * (or that it failed). The window closes then.
	 */
	static void download (String address) {
		// Splitting on "&" happens before decoding, so an escaped "%26" inside a value survives
		// the split; each part then has "%26" turned back into "&" and "%25" into "%", so
		// "a%26b%25c" becomes "a&b%c".
		final String[] parts = StringUtil.split(address.substring("ext:add_dl/".length()), "&");
		for (int k = 0; k < parts.length; k++) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < parts[k].length(); i++) {
				boolean esc = parts[k].startsWith("%26", i) || parts[k].startsWith("%25", i);
				// The third character of the escape tells them apart: '6' gives '&', anything else
				// here ('5') gives '%'.
				sb.append(esc ? (parts[k].charAt(i + 2) == '6' ? '&' : '%') : parts[k].charAt(i));
				if (esc) i += 2;
			}
			parts[k] = sb.toString();
		}
		final AppContext nm = AppContext.getInstance();
		Window win = new Window(nm, (byte) 14) {
			public void setItemText (String folder) {
				final Window self = this;
				// The folder text is joined directly with the file name; no separator is added.
				final String path = folder + parts[3];
				// Network and file work run on a new thread, and the close and toast are posted
				// back with callSerially so that they run on the display's event thread.
				new Thread() {
					public void run() {
						String msg;
						try {
							// an address that names no file (".../") would make path the folder itself
							if (parts[3].length() == 0) throw new IOException("no file name");
							save(parts[0], parts[2], path);
							msg = StringTable.get(455) + ": " + path;
						} catch (Exception e) {
							msg = StringTable.get(454);
						}
						final String text = msg;
						Display.getDisplay(WebClient.instance).callSerially(new Runnable() {
							public void run() {
								self.close();
								nm.showToast(text);
							}
						});
					}
				}.start();
			}
		};
		Form frm = Form.create();
		frm.beginForm();
		frm.beginBody();
		frm.addTitle(StringTable.get(444));
		frm.addText(parts[3]);
		frm.newLine();
		frm.addText(parts[0]);
		frm.endBody();
		win.setForm(frm);
		win.setSoftKeys(null, nm.cancelCommand);
		nm.pushWindow(win);
		nm.openFiles(1, 0);
	}

	/** GETs url with the cookies and writes the body into the file at path (replaced). */
	private static void save (String url, String cookies, String path) throws IOException {
		HttpConnection hc = null;
		InputStream in = null;
		OutputStream out = null;
		FileHandle file = null;
		try {
			String[] urlParts = UrlUtil.splitUrl(url);
			hc = ProgressListener.openConnection("http://", urlParts[0], urlParts[1]);
			if (StringUtil.isNotEmpty(cookies)) hc.setRequestProperty("Cookie", cookies);
			int code = hc.getResponseCode();
			RequestTracker.getInstance().processResponse(urlParts[0], hc);
			// A non-200 answer throws, which the caller turns into the failure toast.
			if (code != HttpConnection.HTTP_OK) throw new IOException("HTTP " + code);
			in = ProgressListener.openStream(hc, new int[1]);
			// An existing file is deleted and created again, so the download replaces it instead
			// of appending.
			file = FileHandle.open(path, Connector.READ_WRITE);
			if (file.exists()) file.delete();
			file.create();
			out = file.openOutputStream();
			byte[] buf = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1.
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		} finally {
			StringUtil.close(in);
			StringUtil.close(out);
			StringUtil.close(hc);
			if (file != null) file.close();
		}
	}

	/**
	 * Sets bit 512 in the inherited flags and returns the new value.
	 */
	public final int addFlag() {
		flags = StringUtil.setFlag(flags, 512);
		return flags;
	}
	
    /**
     * Counts ASCII letters, digits and the listed Latin, Cyrillic and combining ranges as letters:
     * 'é' (U+00E9) falls in the Latin range and is true, '-' is false.
     */
    public static boolean isLetter(char chr) {
 	  if ((chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z')   // basic
 		  ||
 		  ((chr >= '\u00C0' && chr <= '\u02AF')  // latin-1, latin ext-A/B, IPA
 		   || (chr >= '\u0300' && chr <= '\u0303') // combining grave, acute, circumflex, tilde
 		   || chr == '\u0323'	   // combining dot below
 		  )
 		  || (chr >= '\u0410' && chr <= '\u044f')   // cyrillic basic
 		  || chr == '\u0401' || chr == '\u0451'	 // cyrillic io


 		  || (chr >= '\u1D00' && chr <= '\u1EFF')   // phonetic ext, latin ext additional
 		  || (chr >= '\u2C60' && chr <= '\u2C7F')   // latin ext-C
 		  || (chr >= '\uA720' && chr <= '\uA7FF')  // latin ext-D

 		  || (chr >= '\uFB00' && chr <= '\uFB06')   // latin ligatures
 		  
 		  || (chr >= '0' && chr <= '9')
 	  )
 		  return true;
 	  
 	  return false;
    }
    
    public static final void initSizes () {
    	int[] sizes = {10239, 51199, 102399, 307199, 614399, 1048575, 2097151, 5242879};
    	// A sizeLevel outside 0 to 7 falls back to index 1; level 3 gives 307199.
    	StringUtil.sizeLimit = sizes[ ((0 <= Resources.sizeLevel && Resources.sizeLevel < sizes.length)? Resources.sizeLevel : (byte) 1) ];
    }

	/**
	 * Bundled pack that loadConfig reads when the stored one is missing, invalid or in another
	 * language.
	 */
	private static String resourcePath = "/uclang.pk";
}
