package net.sourceforge.simcpux;

import java.security.MessageDigest;

/**
 * Stand-in for the MD5 helper of WeChat's sample code (net.sourceforge.simcpux).
 */
public class MD5 {
	/** Lower-case hex MD5 of the bytes; null if the JDK has no MD5. */
	public static String getMessageDigest(byte[] buffer) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(buffer)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
