package com.synonex.fm.net;

// A message was sent, but not delivered to every recipient, or its delivery is not known yet
public class AcmeMessagingWarning extends Exception {

	public AcmeMessagingWarning(String message) {
		super(message);
	}
}
