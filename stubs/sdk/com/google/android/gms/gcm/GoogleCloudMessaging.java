// Stand-in for GCM's GoogleCloudMessaging: registers locally, no Google servers involved.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String EXTRA_MESSAGE_TYPE = "message_type";
	private static final String PREFERENCE_NAME = "com.google.android.gms.gcm.GoogleCloudMessaging";
	private static final String PREFERENCE_KEY_PREFIX = "regid:";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			Context appContext = context.getApplicationContext();
			instance = new GoogleCloudMessaging(appContext != null ? appContext : context);
		}
		return instance;
	}

	/**
	 * Returns the registration id for these senders: the stored one, or a new id made of the
	 * package name, the senders and a random part, which is then stored.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("no sender id");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senderId == null || senderId.length() == 0) {
				throw new IOException("empty sender id");
			}
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId);
		}

		// No network request is made. The library throws IOException when its service is
		// unreachable; here only a missing or empty sender id fails.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String key = PREFERENCE_KEY_PREFIX + senders;
		String regId = prefs.getString(key, null);
		if (regId == null) {
			regId = context.getPackageName() + ":" + senders + ":" + UUID.randomUUID();
			prefs.edit().putString(key, regId).commit();
		}
		return regId;
	}

	/**
	 * The intent's message type, or MESSAGE_TYPE_MESSAGE when it names none.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
