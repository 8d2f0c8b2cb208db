package com.synonex.fmplugin.util;

// A text buffer kept between FileMaker calls
public class FMBuffer {
	protected StringBuffer text;

	public FMBuffer(String contents) {
		text = new StringBuffer(contents);
	}

	public void appendBuffer(String s) {
		text.append(s);
	}

	public String toString() {
		return text.toString();
	}
}
