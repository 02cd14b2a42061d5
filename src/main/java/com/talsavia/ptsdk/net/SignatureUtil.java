package com.talsavia.ptsdk.net;

import com.talsavia.ptsdk.core.AppConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs the resource-update request and derives the password of an encrypted ("ptg") reply.
 */
public class SignatureUtil {

	/** The resource-update URL for the package, signed with its key and the saved timestamp. */
	public static String buildSignedUrl(String packageName, String key, String timestamp) {
		String t = timestamp == null ? "0" : timestamp.trim();
		return AppConfig.server + "/resource/update/" + packageName + "/?key=" + key + "&t=" + t
				+ "&sign=" + md5(packageName + "|" + key + "|" + t);
	}

	/** The zip password of a "ptg" reply: from the package, its key and the reply's nonce byte. */
	public static String derivePassword(String packageName, String key, byte nonce) {
		return md5(packageName + "|" + key + "|" + (nonce & 0xff));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
