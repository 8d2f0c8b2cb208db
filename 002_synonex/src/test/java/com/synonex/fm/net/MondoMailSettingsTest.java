/*
 * Writes MondoMail.properties into the broker's preferences directory before the SMTP plug-in
 * loads, and checks that smtp.maxthreads was read from it. It then checks that shutdown wrote
 * mail.properties holding that value and a maxConnections of 3.
 */
package com.synonex.fm.net;

import static org.junit.jupiter.api.Assertions.*;

import com.synonex.fm.FMPluginBroker;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

// MondoMail reads smtp.maxthreads from MondoMail.properties and, at shutdown, saves its settings to mail.properties
class MondoMailSettingsTest {

	@Test
	void settings() throws Exception {
		File prefs = FMPluginBroker.getPreferencesDir();
		Files.writeString(new File(prefs, "MondoMail.properties").toPath(), "smtp.maxthreads=7\n");
		File saved = new File(prefs, "mail.properties");
		// Deleting mail.properties first means the later read proves that shutdown wrote it.
		saved.delete();

		FMPluginBroker fm = new FMPluginBroker();
		SMTPClient mondo = (SMTPClient)fm.loadPlugin("com.synonex.fm.net.SMTPClient");
		assertEquals(7, mondo.prefMaxThreadCount);
		fm.shutdown();

		Properties p = new Properties();
		p.load(new FileReader(saved));
		assertEquals("7", p.getProperty("smtp.maxthreads"));
		// The test never sets 3, so the plug-in supplies this value itself.
		assertEquals("3", p.getProperty("smtp.pref.maxConnections"));
	}
}
