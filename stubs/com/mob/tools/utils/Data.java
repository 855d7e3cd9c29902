// Stand-in for the outside tools library: digests.
package com.mob.tools.utils;

import java.security.MessageDigest;

public class Data {

	/** 计算字符串（UTF-8）的MD5，返回小写十六进制 */
	public static String MD5(String data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
