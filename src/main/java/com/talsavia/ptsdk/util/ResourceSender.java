package com.talsavia.ptsdk.util;

import com.talsavia.ptsdk.remote.RcManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends the mobile resource file to a remote-control client over TCP, in one frame: a 10-byte
 * header (length, command 3, type 2) and the file's bytes (none when there is no file).
 */
public class ResourceSender {
	private static final String TAG = "ResourceSender";
	private static final int HEADER_SIZE = 10;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final long RETRY_PAUSE = 1000;

	private final int retries;

	/** retries: the number of attempts in all. */
	public ResourceSender(int retries) {
		this.retries = retries < 1 ? 1 : retries;
	}

	/** Sends the file at path (null: an empty frame) to addr, on a background thread. */
	public void send(final InetAddress addr, final String path) {
		new Thread("PTResourceSender") {
			@Override
			public void run() {
				for (int i = 0; i < retries; i++) {
					if (i > 0) {
						try {
							Thread.sleep(RETRY_PAUSE);
						} catch (InterruptedException e) {
							return;
						}
					}
					try {
						sendOnce(addr, path);
						return;
					} catch (IOException e) {
						Logger.warn(TAG, "Attempt " + (i + 1) + " to send to " + addr + " failed: " + e);
					}
				}
				Logger.warn(TAG, "Cannot send the resource to " + addr);
			}
		}.start();
	}

	private void sendOnce(InetAddress addr, String path) throws IOException {
		InputStream in = null;
		int length = 0;
		if (path != null) {
			File file = new File(path);
			length = (int) file.length();
			in = new FileInputStream(file);
		}
		byte[] header = new byte[HEADER_SIZE];
		ByteUtil.writeInt(6 + length, header, 0);
		header[4] = 3;
		header[9] = 2;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(addr, RcManager.phonePort), CONNECT_TIMEOUT);
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			out.write(header);
			if (in != null) {
				byte[] buf = new byte[8192];
				int left = length;
				int n;
				while (left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) != -1) {
					out.write(buf, 0, n);
					left -= n;
				}
				if (left > 0) {
					throw new IOException("File shorter than announced: " + path);
				}
			}
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			socket.close();
		}
	}
}
