/*
 * Fetches a resource package for an app and unpacks it under /data/data/<package>/ptsdk/.
 * startUpdate stores packageName and signKey for UpdateResponseHandler, signs the request with
 * them and the timestamp read from that directory's sign file, and sends an asynchronous GET with
 * a 5 second timeout. The handler then unpacks through extractZip or writes .tmp files itself, and
 * calls renameTmpFiles to drop those suffixes.
 */
package com.talsavia.ptsdk.update;

import android.os.Handler;

import com.talsavia.ptsdk.net.HttpClientFactory;
import com.talsavia.ptsdk.net.SignatureUtil;
import com.talsavia.ptsdk.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ResourceUpdater {

	String packageName;
	String signKey;

	/**
	 * Returns the lines joined without their line breaks, or null when the file is missing or
	 * reading fails.
	 */
	private String readFile(String filePath) {

		String load_result = "";
		File file = new File(filePath);
		if (file.exists()) {
			try {
				InputStreamReader reader = new InputStreamReader(
						new FileInputStream(file));
				BufferedReader bf = new BufferedReader(reader);
				String line;
				while ((line = bf.readLine()) != null) {
					load_result = load_result + line;
				}
				reader.close();
				return load_result;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Checks every entry's path before extracting anything, so a single entry resolving outside
	 * extractDir aborts the whole archive; the zip is deleted only after extractAll succeeds.
	 */
	public static void extractZip(File zipFile, String extractDir,
			String password) throws CloneNotSupportedException, ZipException {
		ZipFile zip4j = new ZipFile(zipFile);
		zip4j.setFileNameCharset("utf-8");
		if (!zip4j.isValidZipFile()) {
			throw new ZipException("压缩文件不合法,可能被损坏.");
		}

		File extDir = new File(extractDir);
		if (!extDir.exists()) {
			extDir.mkdir();
		}

		if (zip4j.isEncrypted()) {
			zip4j.setPassword(password.toCharArray());
		}

		try {
			for (Object header : zip4j.getFileHeaders()) {
				String entryName = ((FileHeader) header).getFileName();
				if (!isInsideDir(extDir, new File(extDir, entryName))) {
					throw new ZipException("压缩文件条目路径不合法: " + entryName);
				}
			}
		} catch (IOException e) {
			throw new ZipException(e);
		}

		zip4j.extractAll(extractDir);

		if (zipFile.exists()) {
			zipFile.delete();
		}
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first; the separator suffix keeps a
	 * sibling such as ptsdk2 from matching the base ptsdk.
	 */
	private static boolean isInsideDir(File baseDir, File target)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Renames, through all subdirectories, every file whose name contains .tmp by cutting at its
	 * last dot, so a.png.tmp becomes a.png; a missing dir makes listFiles return null, and the
	 * resulting exception is caught.
	 */
	final void renameTmpFiles(String dir) {
		File file[] = new File(dir).listFiles();
		try {
			for (int i = 0; i < file.length; i++) {
				File temp = file[i];
				String name = temp.getName();
				if (temp.isDirectory()) {
					renameTmpFiles(temp.getPath());
				} else if (name.contains(".tmp")) {
					temp.renameTo(new File(temp.getParent() + "/"
							+ name.substring(0, name.lastIndexOf("."))));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void startUpdate(String packageNameStr, String keyStr,
					 final Handler handler) {
		if (keyStr == null) {
			keyStr = "";
		}
		packageName = packageNameStr;
		signKey = keyStr;
		Logger.debug("GAMEHUB", "/data/data/" + packageNameStr +"/ptsdk/sign");
		String timestamp = readFile("/data/data/" + packageNameStr +"/ptsdk/sign");
		String sign = SignatureUtil.buildSignedUrl(packageNameStr, keyStr,
				timestamp);
		final String[] contentTypes = { "Content-Type",
				"application/octet-stream" };
		Logger.debug("GAMEHUB", "GAMEHUB " + sign);
		com.loopj.android.http.AsyncHttpClient httpClient = HttpClientFactory
				.getClient();
		httpClient.setTimeout(5000);
		httpClient.get(sign, new UpdateResponseHandler(this, contentTypes,
				handler));
	}
}
