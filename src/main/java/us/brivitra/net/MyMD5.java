package us.brivitra.net;

import com.game.gsdk.utils.GameUtils;

public class MyMD5 {

	/**
	 * 32 lowercase hex digits of the MD5 of the UTF-8 bytes.
	 */
	public String md5(String text) {
		return GameUtils.MD5(text);
	}
}
