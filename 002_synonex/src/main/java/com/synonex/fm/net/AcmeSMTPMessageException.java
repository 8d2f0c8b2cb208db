package com.synonex.fm.net;

// A message could not be delivered
public class AcmeSMTPMessageException extends Exception {

	public AcmeSMTPMessageException(String message) {
		super(message);
	}
}
