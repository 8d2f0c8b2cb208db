package com.synonex.fm;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Bridge between FileMaker and the plug-ins: loads plug-in classes by name and
 * hands each call on. A function such as NETT-HTTPGet goes to the plug-in whose
 * JCPREFIX starts it, to its public method jcHTTPGet(String); FileMaker's
 * names are case-insensitive.
 */
public class FMPluginBroker {
	public static boolean _debug = Boolean.getBoolean("fm.debug");
	public static final String PREFS_DIR_PROPERTY = "fm.prefs.dir"; // points settings and logs elsewhere

	protected Vector plugins = new Vector();

	public static void debug(Object source, String message) {
		if (_debug)
			System.out.println("[" + source + "] " + message);
	}

	// FileMaker's Java Extensions folder, where settings and logs live
	public static File getPreferencesDir() {
		File dir = new File(System.getProperty(PREFS_DIR_PROPERTY, "Java Extensions"));
		dir.mkdirs();
		return dir;
	}

	public FileMakerPlugin loadPlugin(String className) throws Exception {
		FileMakerPlugin plugin = (FileMakerPlugin)Class.forName(className).getDeclaredConstructor().newInstance();
		plugins.addElement(plugin);
		debug(this, "Loaded " + plugin);
		return plugin;
	}

	// calls function with the parameter text; answers the plug-in's answer or "ERR: ..."
	public String call(String function, String param) {
		try {
			for (int i = 0; i < plugins.size(); i++) {
				Object plugin = plugins.elementAt(i);
				String prefix = (String)plugin.getClass().getField("JCPREFIX").get(plugin);
				if (!function.regionMatches(true, 0, prefix, 0, prefix.length()))
					continue;
				String name = "jc" + function.substring(prefix.length());
				Method[] methods = plugin.getClass().getMethods();
				for (int m = 0; m < methods.length; m++) {
					if (methods[m].getName().equalsIgnoreCase(name)
						&& methods[m].getParameterCount() == 1 && methods[m].getParameterTypes()[0] == String.class)
						return (String)methods[m].invoke(plugin, new Object[] {param});
				}
			}
			return "ERR: Unknown function " + function;
		} catch (InvocationTargetException e) {
			return "ERR: " + e.getCause();
		} catch (Exception e) {
			return "ERR: " + e;
		}
	}

	// the host shuts down: each plug-in saves its settings and unloads
	public void shutdown() {
		for (int i = 0; i < plugins.size(); i++) {
			FileMakerPlugin plugin = (FileMakerPlugin)plugins.elementAt(i);
			plugin.saveSettings();
			plugin.unload();
		}
		plugins.removeAllElements();
	}
}
