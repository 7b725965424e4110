/*
 * Adapts the platform Base64 decoder to a checked-exception API, keeping the original exception as
 * the cause.
 */
package ru.zenrenix.www.utils;

import java.io.IOException;

public class Base64 {
	/**
	 * Decodes standard Base64; a malformed string throws IOException.
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
