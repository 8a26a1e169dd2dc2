/*
 * Maps tree nodes to Thumbnail icons and popup menus. The object itself is a Hashtable from
 * process key to a per-process Hdr cache, which getProcessCache creates on demand; each cache maps
 * a name or path to either a DataFile of matching rules or a Thumbnail built from one. init fills
 * the caches from numbered .hd images in an icon directory (or an icons.jar under the runtime's
 * lib/ext) and from rule-bearing DICOM files in the local icon cache. getThumbnail picks a fixed
 * icon by process key prefix, or tests the node against each cached entry's rules and modality. On
 * the first match it builds, caches and returns a Thumbnail with its menu.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.ImageFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

/**
 * A very basic default thumbnail server that returns generic icons for devices
 * and lists.
 */

public class DefaultThumbnailServer extends Hashtable implements
		ThumbnailServer {

	// -----------------------------------------------------------------------
	// constants
	// -----------------------------------------------------------------------
	private static final String GENERAL_POOL = "general pool";

	// -----------------------------------------------------------------------
	// variables
	private boolean transparentIcon = false;
	/**
	 * Default background for thumbnails built by makeThumbFromDF; a DataFile's own
	 * [0x0009][0x3001] or "background color" value overrides it. Thumbnails already cached keep
	 * the value they were built with.
	 */
	private Color iconBackground = null;
	/**
	 * Fallback color scale used when a DataFile has no "color scale" entry; like the other two
	 * settings, it only reaches thumbnails built after it is set.
	 */
	private int iconColorScale = 1;

	// -----------------------------------------------------------------------
	// public
	// -----------------------------------------------------------------------

	/**
	 * initialize thumbnail resources from the jar file directory
	 */
	@Override
	public void init(String iconResourcePath) {
		// Stays 0 unless the jar below opens, and 0 means the loaded .hd icons get no date or time
		// stamp.
		long iconDate = 0;
		// try to loads archived icons from jar file
		try {
			// The jar URL needs a leading slash after "file:", so one is added when java.home is
			// not an absolute Unix-style path.
			String extDir = System.getProperty("java.home") + "/lib/ext";
			String extResourcePath = "jar:file:" + (extDir.startsWith("/") ? "" : "/") + extDir + "/icons.jar"
					+ "!/icons";
			URL jarURL = new URL(extResourcePath);
			JarURLConnection jarc = (JarURLConnection) jarURL.openConnection();
			// Forces the jar to be opened; if it is absent the exception skips the next two lines,
			// leaving iconDate at 0 and the caller's path in use.
			jarc.getJarFile();
			iconDate = jarc.getLastModified();
			iconResourcePath = extResourcePath;
		} catch (Exception e) {
		}

		// Icons are numbered image1.hd, image2.hd and so on; loading stops at the first one whose
		// dimension[0] is 0 or whose read throws, so a gap in the numbering hides all later icons.
		try {
			int next_icon = 1;
			Calendar iconCalendar = Calendar.getInstance();
			iconCalendar.setTime(new Date(iconDate));
			for (;;) {
				String base_name = iconResourcePath + "/" + "image" + next_icon;
				ImageFile savedIcon = new ImageFile(base_name + ".hd");
				if (savedIcon.dimension[0] == 0) {
					break;
				} else if (iconDate > 0) {
					// Every jar icon gets the jar's modification time as its date and time,
					// formatted by NCaseUI.
					savedIcon.put("[0x0008][0x0012]",
							NCaseUI.getNormalizedDate(iconCalendar.getTime()));
					savedIcon.put("[0x0008][0x0013]",
							NCaseUI.getNormalizedTime(iconCalendar.getTime()));
				}
				// The base name without ".hd" is the cache key, which makeThumbFromDF later reuses
				// to find the matching ".dt" pixel file.
				addIcon(base_name, savedIcon);
				next_icon++;
			}
		} catch (Exception e) {
		}

		String iconCache = NCaseUI.getLocalIconCache();
		try {
			// If the cache directory is missing, list returns null and the loop's length access
			// throws, so the outer catch skips the whole local cache.
			String[] iconNames = (new File(iconCache)).list();
			String fileSeparator = NCaseUI.getFileSeparator();
			for (int next_icon = 0; next_icon < iconNames.length; next_icon++) {
				String path = iconCache + fileSeparator + iconNames[next_icon];
				// Each file is read separately, so one unreadable file is skipped without stopping
				// the rest.
				try {
					DicomFile savedIcon = new DicomFile(path);
					// Only files carrying a byte array under this key are registered; the bytes
					// are loaded as an Hdr rule list.
					Object rules = savedIcon.get("[0x0009][0x1200]");
					if (rules != null && rules instanceof byte[]) {
						Hdr list = new Hdr();
						list.load((byte[]) rules);
						// Icons without a stored date fall back to the file's modification time
						// for both date and time.
						if (savedIcon.getString("[0x0008][0x0012]") == null) {
							try {
								File file = new File(path);
								long time = file.lastModified();
								Calendar iconCalendar = Calendar.getInstance();
								iconCalendar.setTime(new Date(time));
								savedIcon
										.put("[0x0008][0x0012]",
												NCaseUI.getNormalizedDate(iconCalendar
														.getTime()));
								savedIcon.put("[0x0008][0x0013]",
										NCaseUI.getNormalizedTime(iconCalendar
												.getTime()));
							} catch (Exception ee) {
							}
						}
						// The decoded rules are passed to savedIcon.copy before registration; the
						// full file path becomes the cache key in the pool named by "fm list".
						savedIcon.copy(list);
						addIcon(path, savedIcon);
					}
				} catch (Exception ee) {
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * generate or find a thumbnail
	 */
	@Override
	public Thumbnail getThumbnail(String processKey, String nodeName,
			ListFields listFields) {
		boolean match = false;
		Hdr list_rules = null;
		String matching_key = null;

		// Prefix tests run in order, so the more specific keys must stay ahead of the general
		// ones: "filestore" before "file", and the "sql-patient", "sql-series" and "sql-image"
		// keys before the plain "sql" test.
		if (processKey.startsWith("disc")) {
			return getThumbnail("computer.gif");
		} else if (processKey.startsWith("filestore")) {
			return getThumbnail("filestore.gif");

			// Modality based
		} else if (processKey.startsWith("dicom_list_patients")
				|| processKey.startsWith("sql-patient")) {
			return getThumbnail("dicom/PN.gif");

		} else if (processKey.startsWith("dicom_list_series")
				|| processKey.startsWith("sql-series")) {
			// Only these five modality codes have their own icon; any other value, or a missing
			// field, falls back to filestore.gif.
			String modality = listFields.getFieldValue(nodeName, "Modality");
			if (modality == null) {
				return getThumbnail("filestore.gif");

			} else if (modality.equals("MR") || modality.equals("PT")
					|| modality.equals("CR") || modality.equals("CT")
					|| modality.equals("NM")) {
				return getThumbnail("modality/" + modality + ".gif");

			} else {
				return getThumbnail("filestore.gif");
			}

		} else if (processKey.startsWith("dicom_list_images")
				|| processKey.startsWith("sql-image")) {
			return getThumbnail("splash.gif");

		} else if (processKey.startsWith("sql")
				|| processKey.startsWith("jdbc")) {
			return getThumbnail("filestore.gif");

		} else if (processKey.startsWith("error")) {
			return getThumbnail("NetworkError.gif");

		} else if (processKey.startsWith("micas")) {
			// A micas node gets the NM icon only when its Filename starts with one of the four
			// listed prefixes.
			String name = listFields.getFieldValue(nodeName, "Filename");
			if (name != null && (name.startsWith("view") || name.startsWith("curve")
					|| name.startsWith("rois") || name.startsWith("dump"))) {
				return getThumbnail("modality/NM.gif");
			} else {
				return getThumbnail("filestore.gif");
			}

		} else if (processKey.startsWith("list_files")) {
			return getThumbnail("modality/NM.gif");

		} else if (processKey.startsWith("ecat")) {
			return getThumbnail("modality/PT.gif");

		} else if (processKey.startsWith("adac_series")) {
			return getThumbnail("pegasys.gif");

		} else if (processKey.startsWith("adac_patient")) {
			return getThumbnail("filestore.gif");

		} else if (processKey.startsWith("sentlog")) {
			return getThumbnail("message.gif");

		} else if (processKey.startsWith("reportlog")) {
			return getThumbnail("message.gif");

		} else if (processKey.startsWith("file")) {
			// The Type field picks the icon: DIR or TAR uses filestore.gif, the four DICOM-style
			// types use splash.gif, and any other non-null type uses jpeg.gif.
			String type = listFields.getFieldValue(nodeName, "Type");
			if (type == null) {
				return getThumbnail("status/unknown.gif");
			} else if (type.equals("DIR") || type.equals("TAR")) {
				return getThumbnail("filestore.gif");
			} else if (type.equals("DICOM") || type.equals("DCM")
					|| type.equals("ACR") || type.equals("DIC")) {
				return getThumbnail("splash.gif");
			} else {
				return getThumbnail("jpeg.gif");
			}

		} else {
			// For every other process key, cached rule entries decide the icon; the studies-list
			// keys share the general pool here (see getProcessCache).
			Hashtable process_cache = (Hashtable) getProcessCache(processKey);
			String targetModality = getModality(listFields, processKey,
					nodeName);
			// "*" matches every cached modality, so nodes with no known modality are tested
			// against all rules.
			if (targetModality == null)
				targetModality = "*";
			Thumbnail result = null;
			// An empty node name skips matching and goes straight to the fallback icons below.
			if (nodeName.length() > 0) {
				// Elements and keys are walked in parallel and are expected to pair up; the loop
				// has no normal exit and ends when nextElement throws past the last entry, caught
				// at "done".
				Enumeration cachedRules = process_cache.elements();
				Enumeration nodeKeys = process_cache.keys();
				Object cacheEntry = null;
				String cacheModality;
				try {
					while ((cacheEntry = cachedRules.nextElement()) != null) {
						String thisKey = (String) nodeKeys.nextElement();
						Hdr entryRules;
						// A cached Thumbnail keeps its rules through getMatchingRules, so entries
						// already built still take part in matching.
						if (cacheEntry instanceof Thumbnail) {
							entryRules = ((Thumbnail) cacheEntry)
									.getMatchingRules();
						} else {
							entryRules = (Hdr) cacheEntry;
						}
						if (entryRules == null)
							continue;

						cacheModality = entryRules.getString("modality", "*");
						// Modality test is a case-insensitive substring check, so a target "CT\PT"
						// accepts a cache entry with modality "pt"; either side being "*" also
						// passes.
						if (targetModality.toUpperCase(
								NCaseUI.getSystemLocale()).indexOf(
								cacheModality.toUpperCase(NCaseUI
										.getSystemLocale())) >= 0
								|| "*".equals(targetModality)
								|| "*".equals(cacheModality)) {
							try {

								int i = 0;
								// Rules are read as name[0], name[1], ... until one is missing.
								// Once match is set, later entries skip this loop, so the first
								// matching entry in enumeration order wins.
								for (; match == false; i++) {
									String rule = entryRules
											.getString("name[" + i + "]");
									if (rule == null)
										break;

									if (checkMatch(nodeName, rule, listFields)) {
										match = true;
										matching_key = thisKey;
										list_rules = entryRules;
										if (cacheEntry instanceof Thumbnail) {
											result = (Thumbnail) cacheEntry;
										}
										break;
									}
								}
							} catch (Exception noRules) {
							}
						}
					}
				} catch (Exception done) {
				}
			}

			// With no rule match, a few key prefixes get their own default icon and all others get
			// the unknown-status icon.
			if (match == false) {
				if (processKey.startsWith("dicom_list_studies")
						|| processKey.startsWith("sql-study")
						|| processKey.startsWith("LocalDB")
						|| processKey.startsWith("dicom_s_list_studies")) {
					return getThumbnail("filestore.gif");
				} else if (processKey.startsWith("interfile")) {
					return getThumbnail("interfile.gif");
				} else if (processKey.startsWith("mail")) {
					return getThumbnail("message.gif");
				} else {
					return getThumbnail("status/unknown.gif");
				}
			}

			// A matched DataFile is tagged with this process key and turned into a Thumbnail,
			// which makeThumbFromDF stores under matching_key in place of the DataFile.
			if (list_rules != null && list_rules instanceof DataFile) {
				((DataFile) list_rules).put("fm list", processKey);
				result = makeThumbFromDF((DataFile) list_rules, matching_key,
						process_cache);
			}
			// Menus are attached on every lookup unless the Query.only setting is on;
			// makeThumbnailMenu returns null when the rules define no usable items.
			if (result != null && !NCaseUI.getBoolean("Query.only")) {
				result.setMenu(makeThumbnailMenu(list_rules, processKey,
						nodeName));
			}
			return result;
		}
	}

	@Override
	public Thumbnail getThumbnail(String processKey, String nodeName,
			ListFields listFields, Dimension size) {
		// Builds the normal thumbnail first, then asks it for an instance at the requested size.
		return getThumbnail(processKey, nodeName, listFields)
				.getFixedSizeInstance(size);

	}

	@Override
	public Thumbnail getThumbnail(String name) {
		// Named icons live in the general pool; the first request wraps NCaseUI.getIcon(name) in a
		// Thumbnail and caches it under that name.
		Hashtable process_cache = (Hashtable) getProcessCache(GENERAL_POOL);
		Object result = process_cache.get(name);
		if (result != null && result instanceof Thumbnail) {
			return (Thumbnail) result;
		}
		Thumbnail icon = new Thumbnail(NCaseUI.getIcon(name));
		process_cache.put(name, icon);
		return icon;
	}

	@Override
	public void setThumbnailTransparent(boolean state) {
		transparentIcon = state;
	}

	@Override
	public void setThumbnailBackground(Color color) {
		iconBackground = color;
	}

	@Override
	public void setThumbnailColorScale(int scale) {
		iconColorScale = scale;
	}

	@Override
	public Thumbnail[] getAllThumbnails() {
		// Concatenates the thumbnails of every process cache; since getAllThumbnails(String)
		// builds and caches thumbnails from DataFile entries, this also converts every remaining
		// rule entry.
		Thumbnail[] result = new Thumbnail[0];
		Enumeration cache_keys = keys();
		while (cache_keys.hasMoreElements()) {
			Thumbnail[] list_items = getAllThumbnails((String) cache_keys
					.nextElement());
			if (result.length == 0)
				result = list_items;
			else if (list_items.length > 0) {
				Thumbnail[] cache_items = result;
				result = new Thumbnail[cache_items.length + list_items.length];
				System.arraycopy(cache_items, 0, result, 0, cache_items.length);
				System.arraycopy(list_items, 0, result, cache_items.length,
						list_items.length);
			}
		}
		return result;
	}

	/**
	 * return all thumbnails in the process cache for the specified process key
	 */
	@Override
	public Thumbnail[] getAllThumbnails(String processKey) {
		Hashtable process_cache = (Hashtable) getProcessCache(processKey);
		// Array is sized to the cache and each entry fills one slot, either as the stored
		// Thumbnail or as one built from its DataFile.
		Thumbnail[] result = new Thumbnail[process_cache.size()];
		Enumeration nodeKeys = process_cache.keys();
		Enumeration cachedRules = process_cache.elements();
		int i = 0;
		while (nodeKeys.hasMoreElements()) {
			Object cacheEntry = cachedRules.nextElement();
			String thisKey = (String) nodeKeys.nextElement();
			if (cacheEntry instanceof Thumbnail) {
				result[i++] = (Thumbnail) cacheEntry;
			} else {
				result[i++] = makeThumbFromDF((DataFile) cacheEntry, thisKey,
						process_cache);
			}

		}
		return result;
	}

	@Override
	public void addIcon(String path, DataFile ic) {
		// Pool is chosen by the icon's "fm list" value, or the general pool when it has none.
		Hashtable process_cache = (Hashtable) getProcessCache(ic.getString(
				"fm list", GENERAL_POOL));
		process_cache.put(path, ic);
	}

	// -----------------------------------------------------------------------
	// private
	// -----------------------------------------------------------------------

	private boolean checkMatch(String name, String rule, ListFields listFields) {
		boolean match = false;
		// Node name and rule are both lower-cased, so plain-token and range matching ignore case.
		name = name.toLowerCase(NCaseUI.getSystemLocale());
		rule = rule.toLowerCase(NCaseUI.getSystemLocale());
		// "&" joins the parts of a rule: plain tokens must all occur in the name, while field
		// rules use the later tokens as extra criteria.
		StringTokenizer tokens = new StringTokenizer(rule, "&");
		try {
			String token = tokens.nextToken();
			// Field rule form, for example "[patientname][starts with]=smi": criteria "smi"
			// follows the last "=", the field is between the first "[" and "]", and the condition
			// is between the last "[" and "]".
			if (token.startsWith("[")) {
				String criteria = token.substring(token.lastIndexOf("=") + 1);
				String fieldValue = listFields.getFieldValue(name, token
						.substring(1, token.indexOf("]")));
				// A missing or empty field value never matches.
				if (fieldValue == null)
					return false;
				if (fieldValue.length() < 1)
					return false;

				String condition = token.substring(
						token.lastIndexOf("[") + 1, token.lastIndexOf("]"));
				// Only "contains anywhere" and unrecognized conditions reach the next token; each
				// following token becomes a new criterion under the same condition, so
				// "[f][contains anywhere]=a&b" needs both "a" and "b" in the value. Running out of
				// tokens gives true.
				while (criteria != null) {
					if ("starts with".equals(condition)) {
						if (fieldValue.indexOf(criteria) == 0)
							return true;
						else
							return false;
					} else if ("ends with".equals(condition)) {
						if (fieldValue.endsWith(criteria))
							return true;
						else
							return false;
					} else if ("equals".equals(condition)) {
						return fieldValue.equalsIgnoreCase(criteria);
					} else if ("contains anywhere".equals(condition)) {
						if (fieldValue.indexOf(criteria) < 0)
							return false;
					} else if (condition.startsWith("contains at ")) {
						try {
							// "contains at 3" parses 3 from offset 12, then requires the criteria
							// to start at index 3 of the field value; a bad number or index
							// returns false.
							int startIndex = Integer.parseInt(condition
									.substring(12));
							if (fieldValue.substring(startIndex).indexOf(
									criteria) == 0)
								return true;
							else
								return false;
						} catch (Exception notInteger) {
							return false;
						}
					}

					// see if there are more criteria to check
					if (tokens.hasMoreTokens()) {
						criteria = tokens.nextToken();
					} else {
						criteria = null;
					}
				}
				return true;

			} else if (name.indexOf(token) >= 0) {
				// matches only if every token is found; running out of
				// tokens ends the loop with an exception while still matched
				match = true;
				while (name.indexOf(tokens.nextToken()) >= 0) {
				}
				match = false;
			}
		} catch (Exception e) {
		}

		// Range fallback for rules like "ct[0,5]": the text before "[" must occur within
		// name.substring(0, 5). Any parse or index error leaves the result false.
		if (match == false && rule.indexOf("[") > -1 && rule.indexOf("]") > -1) {
			try {
				String refMatch = rule.substring(0, rule.indexOf("["));
				int start = Integer.parseInt(rule.substring(
						rule.indexOf("[") + 1, rule.indexOf(",")).trim());
				int end = Integer.parseInt(rule.substring(
						rule.indexOf(",") + 1, rule.indexOf("]")).trim());
				String refArea = name.substring(start, end);
				if (refArea.indexOf(refMatch) > -1)
					match = true;
			} catch (Exception badRef) {
				;
			}

		}
		return match;

	}

	private JPopupMenu makeThumbnailMenu(Hdr entry, String process_key,
			String nodeName) {
		// Each "menu" entry names an indexed key whose items are appended in order; the popup is
		// returned only if at least one item was added.
		JPopupMenu result = new JPopupMenu();
		boolean hasItems = false;
		int i = 0;
		int j = 0;
		JMenuItem[] subMenu = null;
		try {
			for (;;) {
				String key = entry.getString("menu", i++);
				if (key == null)
					break;
				subMenu = getSubMenuItems(entry, key);
				try {
					// Inner loop has no bound; it ends when indexing runs past the array or the
					// item list is null, through the caught exception.
					for (j = 0;; j++) {
						result.add(subMenu[j]);
						hasItems = true;
					}
				} catch (Exception endOfItems) {
				}
			}
		} catch (Exception done) {
		}
		if (hasItems == false)
			return null;
		else
			return result;
	}

	private JMenuItem[] getSubMenuItems(Hdr entry, String key) {
		// Array is sized to every indexed entry, but skipped entries leave null slots after the
		// last filled index j.
		int menuItems = entry.getNumIndexedEntries(key);
		if (menuItems == 0)
			return null;
		JMenuItem[] subMenuEntries = new JMenuItem[menuItems];
		int j = 0;
		String menuEntry = null;
		JMenuItem menuItem = null;
		String actionCommand = null;
		for (int i = 0;; i++) {
			try {
				menuEntry = entry.getString(key, i);
				if (menuEntry == null)
					break;
				// Entry form is a quoted label followed by a command, for example "\"Open\" LOAD
				// view1" gives label "Open" and action command "load view1". An entry without both
				// quotes throws and ends the list.
				int start = menuEntry.indexOf("\"") + 1;
				int end = menuEntry.indexOf("\"", start);
				String menuLabel = menuEntry.substring(start, end).trim();
				actionCommand = menuEntry.substring(end + 1).trim();
				menuItem = null;
				// "exec" commands produce no item at all.
				if (actionCommand.toLowerCase(NCaseUI.getSystemLocale())
						.indexOf("exec") == 0) {
					continue;

				} else if (actionCommand.toLowerCase(
						NCaseUI.getSystemLocale()).indexOf("load") == 0) {
					menuItem = new JMenuItem(menuLabel);
					// Prefix is rewritten in lower case and the rest kept, so "LOAD x" becomes
					// "load x".
					menuItem.setActionCommand("load"
							+ actionCommand.substring("load".length()));
					menuItem.setEnabled(true);

				} else if (actionCommand.toLowerCase(
						NCaseUI.getSystemLocale()).indexOf("vload") == 0) {
					menuItem = new JMenuItem(menuLabel);
					menuItem.setActionCommand("vload"
							+ actionCommand.substring("vload".length()));
					menuItem.setEnabled(true);

				} else if (actionCommand.toLowerCase(
						NCaseUI.getSystemLocale()).indexOf("menu") >= 0) {
					menuItem = getSubMenu(entry, menuLabel);
					if (menuItem != null)
						menuItem.setEnabled(true);

				} else {
					// Unrecognized commands still appear, but as a disabled item showing the whole
					// raw entry.
					menuItem = new JMenuItem(menuEntry);
					menuItem.setEnabled(false);

				}
			} catch (Exception done) {
				break;
			}
			if (menuItem != null)
				subMenuEntries[j++] = menuItem;
		}
		if (j < 1)
			return null;
		else
			return subMenuEntries;
	}

	private JMenu getSubMenu(Hdr entry, String key) {
		// A submenu with no usable items is omitted, which keeps empty menus out of the popup.
		JMenuItem[] subMenuItems = getSubMenuItems(entry, key);
		if (subMenuItems == null || subMenuItems.length <= 0)
			return null;
		JMenu result = new JMenu(key);
		try {
			for (int i = 0;; i++) {
				result.add(subMenuItems[i]);
			}
		} catch (Exception done) {
		}
		return result;
	}

	private Thumbnail makeThumbFromDF(DataFile ic, String base_name) {
		// Convenience form that builds the thumbnail without storing it in any cache.
		return makeThumbFromDF(ic, base_name, null);
	}

	private Thumbnail makeThumbFromDF(DataFile ic, String base_name,
			Hashtable cache) {
		Thumbnail thumbIcon = null;
		short[] pixels = null;
		Image bufferedImage = null;
		byte[] matrix = null;

		// An ImageFile that holds images uses its first image, converted into indexed color with
		// an index matrix of width times height bytes.
		if (ic instanceof ImageFile
				&& ((ImageFile) ic).getAllImages() != null) {
			try {
				bufferedImage = ((ImageFile) ic).getImage(0);
				matrix = new byte[bufferedImage.getWidth(null)
						* bufferedImage.getHeight(null)];
				IndexColorModel colorModel = ImageFile.convertRGBToIndex(
						bufferedImage, matrix, 10);
				thumbIcon = new Thumbnail(matrix, bufferedImage.getWidth(null),
						colorModel);
			} catch (Exception e) {
			}
		}

		// Otherwise the pixels are raw shorts, taken from the DataFile or read from the base name
		// plus ".dt" with dimension[0] times dimension[1] values.
		if (thumbIcon == null) {
			thumbIcon = new Thumbnail();
			pixels = (short[]) ic.getData();
			if (pixels == null) {
				try {
					pixels = ic.readShortData(base_name + ".dt",
							ic.getInteger("dimension[0]")
									* ic.getInteger("dimension[1]"));
				} catch (Exception e) {
				}
			}
			if (pixels != null) {
				// For image type 12 each value becomes (high byte shifted left by one) OR low
				// byte: 0x0305 gives 0x0006 | 0x05 = 0x0007. The loop is unrolled by four and
				// stops when an index runs past the array.
				if (ic.getInteger("image type") == 12) {
					int ii = 0;
					try {
						while (true) {
							pixels[ii] = (short) ((pixels[ii] >> 8) << 1 | (pixels[ii] & 0x00ff));
							ii++;
							pixels[ii] = (short) ((pixels[ii] >> 8) << 1 | (pixels[ii] & 0x00ff));
							ii++;
							pixels[ii] = (short) ((pixels[ii] >> 8) << 1 | (pixels[ii] & 0x00ff));
							ii++;
							pixels[ii] = (short) ((pixels[ii] >> 8) << 1 | (pixels[ii] & 0x00ff));
							ii++;
						}
					} catch (Exception done) {
					}
				} // end data type 12 fix

			}
		}

		// Precedence is the server default, then the [0x0009][0x3001] value, then "background
		// color", with the last one present winning.
		Color background = iconBackground;
		String keyLoc = "[0x0009][0x3001]"; // Thumbnail.background color
		if (ic.getString(keyLoc) != null) {
			background = new Color(ic.getInteger(keyLoc));
		}
		if (ic.getString("background color") != null)
			background = new Color(ic.getInteger("background color"));
		thumbIcon.setBackground(background);

		thumbIcon.setTransparentBackground(ic.getBoolean("transparent",
				transparentIcon));
		if (ic.getString("color scale") != null)
			thumbIcon.setColorScale(ic.getInteger("color scale"));
		else
			thumbIcon.setColorScale(iconColorScale);

		if (pixels != null)
			thumbIcon.setPixels(pixels, ic.getInteger("dimension[0]"));

		// Autorun is only read when the Query.only setting is off.
		if (!NCaseUI.getBoolean("Query.only"))
			thumbIcon.setAutoRun(ic.getBoolean("autorun"));

		thumbIcon.setDescription(ic.getString("description"));
		// Author falls back to the current user, and missing date or time become empty strings.
		thumbIcon.setAuthor(ic.getString("author", NCaseUI.getUser()));
		thumbIcon.setDate(ic.getString("[0x0008][0x0012]", ""));
		thumbIcon.setTime(ic.getString("[0x0008][0x0013]", ""));

		// Only the name rules, modality and menu definitions are kept with the thumbnail, which is
		// what getThumbnail and makeThumbnailMenu read once the DataFile is replaced in the cache.
		Hdr matchingRules = new Hdr();
		matchingRules.copyIndexedKey(ic, "name");

		matchingRules.put("modality",
				ic.getString("modality", ic.getString("[0x0008][0x0060]", "NM")));
		matchingRules.copyIndexedKey(ic, "menu");
		String menuKey;
		// Each menu name is itself an indexed key, so its item entries are copied too; otherwise
		// the cached thumbnail's menus would be empty.
		for (int menuNumber = 0;; menuNumber++) {
			menuKey = matchingRules.getString("menu", menuNumber);
			if (menuKey == null)
				break;
			matchingRules.copyIndexedKey(ic, menuKey);
		}
		thumbIcon.addMatchingRules(matchingRules);
		if (cache != null) {
			cache.put(base_name, thumbIcon);
		}
		return thumbIcon;
	}

	private String getModality(ListFields listFields, String processKey,
			String nodeName) {
		// "Modalities" is preferred over "Modality"; when both are missing, only "study -q", adac
		// and micas keys default to NM, and others return null.
		String modality = listFields.getFieldValue(nodeName, "Modalities");
		if (modality == null) {
			modality = listFields.getFieldValue(nodeName, "Modality");
			if (modality == null) {
				if ("study -q".equals(processKey)
						|| processKey.startsWith("adac")
						|| processKey.startsWith("micas")) {
					modality = "NM";
				}
			}
		}
		return modality;
	}

	private Hdr getProcessCache(String processKey) {
		String thisKey = processKey;
		// A null key and the three study-list keys, compared case-insensitively and exactly, all
		// share the general pool.
		if (thisKey == null) {
			thisKey = GENERAL_POOL;
		} else if ("LocalDB".equalsIgnoreCase(processKey)
				|| "dicom_s_list_studies".equalsIgnoreCase(processKey)
				|| "dicom_list_studies".equalsIgnoreCase(processKey)) {
			thisKey = GENERAL_POOL;
		}
		Hdr result = (Hdr) get(thisKey);
		// Caches are created on first use and stored in this table, so later calls and
		// getAllThumbnails see the same instance.
		if (result == null) {
			result = new Hdr();
			put(thisKey, result);
		}
		return result;
	}

}
