/*
 * A chat note with no state of its own; the constructor hands every field to Message.
 */
package com.belribex.cti.data;

import java.util.Date;

/**
 * A post-it note in the chat. An incoming one with the body "CallMeBack" asks for a call back.
 */
public class PostIt extends Message {

	public PostIt(String id, Direction direction, Date when, String body, boolean received) {
		super(id, direction, when, body, received);
	}
}
