/*
 * Handles the binary reply to ResourceUpdater's request and unpacks it under
 * /data/data/<package>/ptsdk/. A reply starting with the bytes "ptg" is an encrypted zip: byte 3
 * goes into derivePassword and the remainder is saved to a file and passed to extractZip. Any
 * other reply is read as a plain zip stream whose entries are written with a .tmp suffix. onFinish
 * renames those temporary files only when extraction completed, and sends message 1688 to the
 * handler if one was given.
 */
package com.talsavia.ptsdk.update;

import android.os.Handler;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.talsavia.ptsdk.net.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

class UpdateResponseHandler extends BinaryHttpResponseHandler {
	final ResourceUpdater updater;
	private final Handler handler;
	// Set once the reply is extracted whole; until then no temporary file is put in place.
	private boolean extracted;

	UpdateResponseHandler(ResourceUpdater updater, String[] contentTypes,
			Handler handler) {
		super(contentTypes);
		this.updater = updater;
		this.handler = handler;
	}

	private static boolean isInsideDir(File baseDir, File target)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

	}

	@Override
	public void onFinish() {
		if (extracted)
			updater.renameTmpFiles("/data/data/" + updater.packageName + "/ptsdk/");
		if (handler != null) {
			handler.sendEmptyMessage(1688);
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			// onFinish tells the handler that the update is over
			if (statusCode != 200) {
				return;
			}
			// A reply shorter than three bytes throws here; the outer catch prints it and
			// extracted stays false.
			byte[] flag = new byte[3];
			for (int i = 0; i < flag.length; i++) {
				flag[i] = responseBody[i];
			}
			String ptgFlag = new String(flag);
			if (ptgFlag.equals("ptg")) {
				byte aesNonce = responseBody[3];
				String password = SignatureUtil.derivePassword(updater.packageName,
						updater.signKey, aesNonce);
				// For example, a 1000-byte reply gives 996 zip bytes copied from offset 4.
				byte[] zipBytes = new byte[responseBody.length - 4];
				for (int i = 0; i < zipBytes.length; i++) {
					zipBytes[i] = responseBody[i + 4];
				}
				File unzipFile = new File("/data/data/" + updater.packageName
						+ "/ptsdk/zip");
				File unzipFileP = unzipFile.getParentFile();
				if (!unzipFileP.exists()) {
					unzipFileP.mkdirs();
				}
				try {
					FileOutputStream fos = new FileOutputStream(unzipFile);
					fos.write(zipBytes);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				updater.extractZip(unzipFile, "/data/data/" + updater.packageName
						+ "/ptsdk/", password);
				// Set only if extractZip returned normally; a ZipException goes to the outer
				// catch.
				extracted = true;
			} else {
				ByteArrayInputStream bais = new ByteArrayInputStream(responseBody);
				ZipInputStream zis = new ZipInputStream(bais);
				ZipEntry entry = null;
				String unzipFileNamePrefix = "/data/data/"
						+ updater.packageName + "/ptsdk/";
				byte[] buffer = new byte[4096];
				try {
					while ((entry = zis.getNextEntry()) != null) {

						// Each entry gets a .tmp suffix, so img/a.png is written as img/a.png.tmp
						// until onFinish renames it.
						File saferFile = new File(unzipFileNamePrefix + entry.getName() +".tmp");
						// An entry escaping the ptsdk directory is skipped, while the rest of the
						// archive is still unpacked.
						if (!isInsideDir(new File(unzipFileNamePrefix), saferFile)) {
							zis.closeEntry();
							continue;
						}
						
						if (!entry.isDirectory()) {
							int count = -1;
							File unzipFile = saferFile;
							File unzipFileP = unzipFile.getParentFile();

							if (!unzipFileP.exists()) {
								unzipFileP.mkdirs();
							}

							FileOutputStream fos = new FileOutputStream(
									unzipFile);
							while ((count = zis.read(buffer)) > 0) {
								fos.write(buffer, 0, count);
							}
							fos.close();

						} else {
							// the directory itself, without the temporary suffix
							saferFile.getParentFile().mkdirs();
						}

						bais.close();
						zis.closeEntry();
					}
					// An I/O error partway through skips this, so files already written keep their
					// .tmp suffix.
					extracted = true;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
