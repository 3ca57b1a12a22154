/*
 * Returns the MD5 digest of a string as lowercase hex, treating null as empty text and returning
 * an empty string if MD5 is unavailable.
 */
package com.dorderel.thedownloader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Auth {
	
	public static String md5(String message) {

		MessageDigest m;
		String hashtext = "";
		try {
			m = MessageDigest.getInstance("MD5");
			
			if (message == null) {
				message = "";
			}
			
			m.update(message.getBytes());

			byte[] digest = m.digest();

			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xFF stops negative bytes sign-extending, so each byte gives
				// exactly two hex digits and the 16 digest bytes give 32 characters.
				String app = String.format("%02x", digest[i] & 0xFF);

				stringBuffer.append(app);

			}

			hashtext = stringBuffer.toString();

		} catch (NoSuchAlgorithmException e) {

		}

		return hashtext;
	}

}
