/*
 * Checks that FMPluginBroker, once both plug-ins are loaded, sends each call to the plug-in that
 * owns the prefix before the hyphen, and that FileMakerPlugin.parseParameters splits parameter
 * text into lists. Unknown functions, unknown prefixes, non-public methods and calls made after
 * shutdown all come back as text starting with "ERR: ".
 */
package com.synonex.fm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

// The host: the broker loads both plug-ins as the FileMaker stand-in does and hands each call on
class FMPluginBrokerTest {

	@Test
	void dispatchByPrefix() throws Exception {
		FMPluginBroker fm = new FMPluginBroker();
		fm.loadPlugin("com.synonex.fmplugin.net.NetTools");
		fm.loadPlugin("com.synonex.fm.net.SMTPClient");

		assertEquals("Acme NetTools Plugin v2.1.2", fm.call("NETT-LongVersion", ""));
		// The lower-case name still reaches NetTools, so the test expects function names to be
		// matched regardless of case.
		assertEquals("2.1.2", fm.call("nett-shortversion", ""));
		assertEquals("MondoMail v1.0", fm.call("SMTP-LongVersion", ""));
		assertEquals("1.0", fm.call("SMTP-ShortVersion", ""));

		assertTrue(fm.call("NETT-NoSuchFunction", "").startsWith("ERR: "));
		// A name that only begins with a real function name is refused, so the whole name must
		// match.
		assertTrue(fm.call("SMTP-LongVersionX", "").startsWith("ERR: "));
		assertTrue(fm.call("XYZ-LongVersion", "").startsWith("ERR: "));
		// a private jc method is not a FileMaker function
		assertTrue(fm.call("NETT-BuffersDispatch", "").startsWith("ERR: "));
		fm.shutdown();
		// The call that worked before shutdown now fails.
		assertTrue(fm.call("NETT-LongVersion", "").startsWith("ERR: "));
	}

	@Test
	void parseParameters() throws Exception {
		FileMakerPlugin plugin = new FMPluginBroker().loadPlugin("com.synonex.fmplugin.net.NetTools");
		// With true, empty fields are kept, so "a||b c|" gives "a", "", "b c" and ""; with false,
		// both empties are dropped.
		assertEquals(Arrays.asList("a", "", "b c", ""), plugin.parseParameters("a||b c|", "|", true));
		assertEquals(Arrays.asList("a", "b c"), plugin.parseParameters("a||b c|", "|", false));
		assertEquals(Arrays.asList("x|y"), plugin.parseParameters("x|y", ";", true));
		// Empty and null input both give an empty Vector, not a list holding one empty string.
		assertEquals(new Vector(), plugin.parseParameters("", "|", true));
		assertEquals(new Vector(), plugin.parseParameters(null, "|", true));
	}
}
