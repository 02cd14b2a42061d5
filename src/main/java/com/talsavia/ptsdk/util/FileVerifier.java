package com.talsavia.ptsdk.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a file against its expected MD5.
 */
public class FileVerifier {

	/** True when the MD5 of the file at path equals sign (hex, case-insensitive). */
	public static boolean verify(String sign, String path) {
		if (sign == null || path == null) {
			return false;
		}
		InputStream is = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			is = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString().equalsIgnoreCase(sign.trim());
		} catch (IOException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}
}
