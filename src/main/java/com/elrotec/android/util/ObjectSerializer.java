/*
 * Turns a Serializable object into a lowercase hex string and back through Java serialization;
 * deserialize checks that the text is even-length hex before reading exactly one object.
 */
package com.elrotec.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Java 직렬화 결과를 문자열(16진수)로 바꿔 SharedPreferences 에 저장할 수 있게 한다.
 */
public class ObjectSerializer {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** The serialized bytes as lowercase hex, two characters a byte. */
	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		try {
			os.writeObject(obj);
		} finally {
			os.close();
		}

		byte[] bytes = bos.toByteArray();
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift drops the sign extension of negative bytes: byte -1 (0xff)
			// gives (-1 >> 4) & 0x0f = 15 and -1 & 0x0f = 15, so "ff".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/** Reverses serialize. Null or "" gives null; text that is not hex throws StreamCorruptedException. */
	public static Object deserialize(String str) throws IOException, ClassNotFoundException {
		if (str == null || str.length() == 0) {
			return null;
		}

		if (str.length() % 2 != 0) {
			throw new StreamCorruptedException("odd hex length : " + str.length());
		}

		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit also takes A-F, so uppercase hex decodes too; any other character
			// gives -1.
			int high = Character.digit(str.charAt(i * 2), 16);
			int low = Character.digit(str.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new StreamCorruptedException("not a hex string at " + (i * 2));
			}
			// Example: "ff" gives (15 << 4) | 15 = 255, which the byte cast turns back into -1.
			bytes[i] = (byte) ((high << 4) | low);
		}

		ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes));
		try {
			return is.readObject();
		} finally {
			is.close();
		}
	}
}
