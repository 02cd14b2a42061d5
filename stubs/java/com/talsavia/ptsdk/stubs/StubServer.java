// Stand-in for the product's HTTP server: serves everything from a local folder, for the tests and
// the start command. All replies are computed from the folder's files (no canned answers).
package com.talsavia.ptsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talsavia.ptsdk.net.SignatureUtil;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer {
	private final File root;
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/** When true, resource replies use the encrypted "ptg" form. */
	public volatile boolean ptg;
	/** Path+query of every stats request. */
	public final List<String> stats = Collections.synchronizedList(new ArrayList<>());
	/** Path+query of every request. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public StubServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	public void start() { server.start(); }
	public void stop() { server.stop(0); pool.shutdownNow(); }
	public int getPort() { return server.getAddress().getPort(); }
	public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer(new File(args.length > 0 ? args[0] : "."),
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		s.start();
		System.out.println(s.baseUrl());
		new CountDownLatch(1).await();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String raw = ex.getRequestURI().getRawQuery();
		String full = path + (raw == null ? "" : "?" + raw);
		requests.add(full);
		System.err.println("[stub-server] " + ex.getRequestMethod() + " " + full);
		try {
			Map<String, String> q = query(raw);
			if (path.startsWith("/resource/upgrade/")) {
				upgrade(ex, path.substring("/resource/upgrade/".length()));
			} else if (path.startsWith("/files/")) {
				files(ex, path.substring("/files/".length()));
			} else if (path.startsWith("/resource/ptsdk")) {
				File apk = new File(root, "ptgame/pt.apk");
				if (!apk.isFile()) { reply(ex, 404, null, null); return; }
				json(ex, "{\"url\": \"" + esc(baseUrl() + "/files/ptgame/pt.apk") + "\", \"md5\": \"" + md5(apk) + "\"}");
			} else if (path.startsWith("/resource/update/")) {
				update(ex, strip(path.substring("/resource/update/".length())), q);
			} else if (path.startsWith("/stats/") || path.equals("/stats")) {
				System.err.println("[stub-server] stats: " + full);
				stats.add(full);
				reply(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(ex, 404, null, null);
			}
		} catch (Exception e) {
			System.err.println("[stub-server] error on " + full + ": " + e);
			try { reply(ex, 500, null, null); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	private void upgrade(HttpExchange ex, String rest) throws Exception {
		String pkg = strip(rest);
		int bang = pkg.indexOf('!');
		if (bang >= 0) pkg = pkg.substring(0, bang);
		File dir = new File(root, "upgrade/" + pkg);
		File[] apks = dir.listFiles((d, n) -> n.endsWith(".apk"));
		File propsFile = new File(dir, "version.properties");
		if (pkg.isEmpty() || pkg.contains("..") || apks == null || apks.length == 0 || !propsFile.isFile()) {
			reply(ex, 404, null, null);
			return;
		}
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(propsFile.toPath(), StandardCharsets.UTF_8)) { p.load(r); }
		File apk = apks[0];
		json(ex, "{\"version\": \"" + esc(p.getProperty("version", "").trim()) + "\", \"sdk\": \""
				+ esc(p.getProperty("sdk", "").trim()) + "\", \"url\": \""
				+ esc(baseUrl() + "/files/upgrade/" + pkg + "/" + apk.getName()) + "\", \"sign\": \"" + md5(apk) + "\"}");
	}

	private void files(HttpExchange ex, String rel) throws IOException {
		File f = new File(root, rel).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator)) { reply(ex, 403, null, null); return; }
		if (!f.isFile()) { reply(ex, 404, null, null); return; }
		String type = f.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, f.length());
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) { in.transferTo(out); }
	}

	private void update(HttpExchange ex, String pkg, Map<String, String> q) throws Exception {
		String key = q.getOrDefault("key", ""), t = q.getOrDefault("t", ""), sign = q.getOrDefault("sign", "");
		String expected = SignatureUtil.buildSignedUrl(pkg, key, t);
		expected = expected.substring(expected.lastIndexOf("&sign=") + "&sign=".length());
		if (!expected.equalsIgnoreCase(sign)) { reply(ex, 403, null, null); return; }
		File dir = new File(root, "resources/" + pkg);
		if (pkg.isEmpty() || pkg.contains("..") || !dir.isDirectory()) { reply(ex, 404, null, null); return; }
		List<File> list = new ArrayList<>();
		collect(dir, list);
		long version = 0;
		for (File f : list) version = Math.max(version, f.lastModified());
		String v = String.valueOf(version);
		if (v.equals(t.trim())) { reply(ex, 304, null, null); return; }
		byte[] body;
		if (!ptg) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream zos = new ZipOutputStream(bos)) {
				for (File f : list) {
					zos.putNextEntry(new ZipEntry(rel(dir, f)));
					Files.copy(f.toPath(), zos);
					zos.closeEntry();
				}
				zos.putNextEntry(new ZipEntry("sign"));
				zos.write(v.getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
			body = bos.toByteArray();
		} else {
			byte nonce = (byte) new SecureRandom().nextInt(256);
			String password = SignatureUtil.derivePassword(pkg, key, nonce);
			File tmpDir = Files.createTempDirectory("stub-ptg").toFile();
			File zip = new File(tmpDir, "r.zip");
			try {
				ZipFile zf = new ZipFile(zip);
				for (File f : list) {
					try (InputStream in = new FileInputStream(f)) { zf.addStream(in, params(rel(dir, f), password)); }
				}
				zf.addStream(new ByteArrayInputStream(v.getBytes(StandardCharsets.UTF_8)), params("sign", password));
				byte[] z = Files.readAllBytes(zip.toPath());
				body = new byte[z.length + 4];
				body[0] = 'p'; body[1] = 't'; body[2] = 'g'; body[3] = nonce;
				System.arraycopy(z, 0, body, 4, z.length);
			} finally {
				zip.delete();
				tmpDir.delete();
			}
		}
		reply(ex, 200, "application/octet-stream", body);
	}

	private static ZipParameters params(String name, String password) {
		ZipParameters p = new ZipParameters();
		p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		p.setEncryptFiles(true);
		p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
		p.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
		p.setPassword(password);
		p.setSourceExternalStream(true);
		p.setFileNameInZip(name);
		return p;
	}

	private static void collect(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) collect(f, out); else if (f.isFile()) out.add(f);
		}
	}

	private static String rel(File dir, File f) {
		return dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	private static String strip(String s) {
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		reply(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		if (body == null || code == 304) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	static String md5(File f) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}
}
