package com.synonex.fm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Base of the FileMaker plug-ins. FMPluginBroker hands each FileMaker call
 * to the plug-in's public jc... method, which answers text.
 */
public abstract class FileMakerPlugin {
	public static final String PARAM_DELIMITER = "|"; // default parameter delimiter

	// splits a parameter text into a Vector of Strings; empty parts stay when keepEmpty
	public Vector parseParameters(String params, String delimiter, boolean keepEmpty) {
		// Null or empty input gives an empty Vector, not one empty part.
		Vector v = new Vector();
		if (params == null || params.length() == 0)
			return v;
		int start = 0, end;
		do {
			// For example, "a||b c|" gives a, "", "b c", "" when keepEmpty is set. A trailing
			// delimiter adds a final empty part.
			end = params.indexOf(delimiter, start);
			String part = params.substring(start, (end < 0) ? params.length() : end);
			if (keepEmpty || part.length() > 0)
				v.addElement(part);
			// Once end is -1, start no longer matters because the loop stops.
			start = end + delimiter.length();
		} while (end >= 0);
		return v;
	}

	public void debug(Object source, String message) {
		FMPluginBroker.debug(source, message);
	}

	// the properties saved under this name in the preferences folder, or null
	public Properties getPropertiesFile(String name) {
		File f = new File(FMPluginBroker.getPreferencesDir(), name);
		// A missing file answers null, and so does one that cannot be read.
		if (!f.exists())
			return null;
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
			return p;
		} catch (IOException e) {
			debug(this, "Unable to read " + f + ": " + e.getMessage());
			return null;
		}
	}

	// writes the properties under this name in the preferences folder; true when done
	public boolean saveProperties(Properties p, String name, boolean replace) {
		File f = new File(FMPluginBroker.getPreferencesDir(), name);
		// An existing file is kept unless replace is true.
		if (f.exists() && !replace)
			return false;
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The plug-in's toString becomes the file's header comment.
			p.store(out, toString());
			return true;
		} catch (Exception e) {
			debug(this, "Unable to write " + f + ": " + e.getMessage());
			return false;
		}
	}

	//
	// INTERFACE METHODS
	//
	public abstract String getPluginURL();

	public abstract void unload();

	public abstract void doShutdown();

	public void saveSettings() {
	}
}
