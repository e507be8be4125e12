package us.brivitra.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MyMD5 {

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes.
	 */
	public String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
