package com.dorderel.thedownloader;

/**
 * Class used to encode username+password to base64. Basic HTTP
 * authentication require sending "Authorization" header. Its value
 * will be base64 of "username:password".
 */
public class BasicAuth {
	/*
	 * Tabla de conversin Base64.
	 */
	private static byte[] cvtTable = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
			75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97,
			98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111,
			112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50,
			51, 52, 53, 54, 55, 56, 57, 43, 47 };

	// Evitar creacin del objeto.
	private BasicAuth() {
	}

	/**
	 * Returns a base64 encoded string as an authorization header for HTTP
	 * Basic Authentication.
	 * 
	 * @param name
	 *            The user's name.
	 * @param passwd
	 *            The user's password.
	 * @return The base64 encoded "name:passwd" string.
	 */
	public static String encode(String name, String passwd) {
		// String.valueOf and append turn a null name or password into "null". The input always
		// holds at least ":", so it is never empty.
		byte[] in = new StringBuilder(String.valueOf(name)).append(":").append(passwd)
				.toString().getBytes();
		// Output length is 4 per started group of 3 bytes. For example, 5 input bytes give
		// (5+2)/3*4 = 8.
		int len = ((in.length + 2) / 3) * 4;
		byte[] out = new byte[len];

		int index = 0, i = 0;
		int d = 0;

		while (i < in.length) {
			int size = in.length - i;
			// Each mask and shift yields a 6-bit index from 0 to 63, one per table entry.
			if (size > 2) {
				// 3 bytes OK
				d = ((in[i++] << 16) & 0x00FF0000) | ((in[i++] << 8) & 0X0000FF00) | (in[i++] & 0x000000FF);
				out[index++] = cvtTable[(d & 0x00FC0000) >> 18];
				out[index++] = cvtTable[(d & 0x0003F000) >> 12];
				out[index++] = cvtTable[(d & 0x00000FC0) >> 6];
				out[index++] = cvtTable[(d & 0x0000003F)];
			} else if (size == 2) {
				// 2 bytes OK
				d = ((in[i++] << 16) & 0x00FF0000) | ((in[i++] << 8) & 0X0000FF00);
				out[index++] = cvtTable[(d & 0x00FC0000) >> 18];
				out[index++] = cvtTable[(d & 0x0003F000) >> 12];
				out[index++] = cvtTable[(d & 0x00000FC0) >> 6];
				out[index++] = 0x3d;
			} else {
				// Only one byte remains: two indexes, then two padding bytes.
				d = ((in[i++] << 16) & 0x00FF0000);
				out[index++] = cvtTable[(d & 0x00FC0000) >> 18];
				out[index++] = cvtTable[(d & 0x0003F000) >> 12];
				out[index++] = 0x3d;
				out[index++] = 0x3d;
			}

		}
		
		return new String(out);
	}

}
