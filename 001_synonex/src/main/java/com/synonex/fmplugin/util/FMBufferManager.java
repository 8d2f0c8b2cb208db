package com.synonex.fmplugin.util;

import java.util.Enumeration;
import java.util.Hashtable;

// Keeps the text buffers by name
public class FMBufferManager {
	protected Hashtable buffers = new Hashtable();

	// makes a buffer holding contents; it replaces one of the same name
	public FMBuffer newBuffer(String contents, String name) {
		FMBuffer b = new FMBuffer(contents);
		buffers.put(name, b);
		return b;
	}

	// the named buffer, or null
	public FMBuffer getBuffer(String name) {
		return (FMBuffer)buffers.get(name);
	}

	public Enumeration bufferNames() {
		return buffers.keys();
	}
}
