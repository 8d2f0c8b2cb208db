package com.synonex.fm.net;

import com.synonex.util.SimpleDateFormatter;

import javax.mail.Message;
import javax.mail.event.TransportEvent;

// A TransportEvent queued for the SMTP log, with the time it was made
public class MondoMailEvent {

	private TransportEvent fEvent;

	private Message fMessage;

	private String fTimestamp = new SimpleDateFormatter().formatDate();

	public MondoMailEvent(TransportEvent event, Message message) {
		fEvent = event;
		fMessage = message;
	}

	public TransportEvent getEvent() {
		return fEvent;
	}

	public Message getMessage() {
		return fMessage;
	}

	public String getEventTimestamp() {
		return fTimestamp;
	}
}
