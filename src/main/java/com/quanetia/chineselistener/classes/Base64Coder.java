/*
 * Thin wrappers over java.util.Base64's basic encoder and decoder; decode throws
 * IllegalArgumentException on text that is not valid Base64.
 */
package com.quanetia.chineselistener.classes;

import java.util.Base64;

/**
 * Base64 with '=' padding, as the encrypted texts are sent and stored.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
