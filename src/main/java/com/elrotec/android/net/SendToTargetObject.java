/*
 * Carries two untyped values in one object; only setters are declared, so both are filled in after
 * construction.
 */
package com.elrotec.android.net;

/**
 * Message.obj of a successful NetworkThread request made with setHandler(handler, object): the
 * response body (object) next to the caller's own value (otherObject).
 */
public class SendToTargetObject {

	private Object object;
	private Object otherObject;

	public SendToTargetObject() {
		super();
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setOtherObject(Object otherObject) {
		this.otherObject = otherObject;
	}
}
