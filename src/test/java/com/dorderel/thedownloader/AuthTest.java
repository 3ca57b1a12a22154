/*
 * Checks Auth.md5 against fixed digests, including that null hashes the same as the empty string,
 * and checks BasicAuth.encode on three user and password pairs that differ in length.
 */
package com.dorderel.thedownloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AuthTest {

	@Test
	public void md5AndBasicAuthHeader() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Auth.md5(""));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Auth.md5(null));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Auth.md5("abc"));
		assertEquals("dXNlcjpwYXNz", BasicAuth.encode("user", "pass"));
		assertEquals("dTpwMQ==", BasicAuth.encode("u", "p1"));
		assertEquals("dTpwMTI=", BasicAuth.encode("u", "p12"));
	}
}
