package com.syvolin.utils;

import net.sourceforge.simcpux.MD5;

/**
 * Names files after a text (e.g. a URL): the lower-case hex MD5 of its bytes.
 */
public class MD5Config {
	public static String generatePassword(String text) {
		return MD5.getMessageDigest(text.getBytes());
	}
}
