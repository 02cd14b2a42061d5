/*
 * Background thread that asks a server whether a newer app or SDK build exists. run fetches the
 * JSON at url, which fills lastVersion, currentVersion, pendingUrl and apkSign on the activity and
 * the static apkFileName, then keeps pendingUrl only if an update is due and, in that case, reads
 * the download's Content-Length into minFreeBytes. It ends by sending message 2001 to mainHandler,
 * so the activity should read those shared fields only after that message.
 */
package com.talsavia.ptsdk.activity;

import android.os.Message;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.util.AppUtils;
import com.talsavia.ptsdk.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

class VersionCheckThread extends Thread {
    final PTMainActivity activity;
    private String url;

    /**
     * Replaces the activity's mainHandler with the one passed in, which is where run later sends
     * its message.
     */
    public VersionCheckThread(PTMainActivity activity, ActivityHandler mainHandler, String url) {
        this.activity = activity;
        this.activity.mainHandler = mainHandler;
        this.url = url;
    }

    /**
     * Returns the Content-Length at pendingUrl, not at url: -2 for an HTTP status of 400 or more,
     * -1 when the header is missing or any exception occurs, including a value too large for
     * parseInt.
     */
    private long getContentLength() {
        int len = -1;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(this.activity.pendingUrl).openConnection();
            con.setRequestProperty("Connection", "close");
            con.setConnectTimeout(4000);
            con.setReadTimeout(5000);
            con.setRequestProperty("User-Agent", "Liter");
            if (con.getResponseCode() >= 400) {
                con.disconnect();
                return -2;
            }
            // Index 0 is the status line, whose key is null, so the scan starts at 1 and ends at
            // the first null key.
            int i = 1;
            while (true) {
                String key = con.getHeaderFieldKey(i);
                if (key != null) {
                    if (key.equalsIgnoreCase("Content-Length")) {
                        len = Integer.parseInt(con.getHeaderField(key));
                        break;
                    }
                    i++;
                } else {
                    len = -1;
                    break;
                }
            }
            if (con != null) {
                con.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (con != null) {
                con.disconnect();
            }
        }
        return len;
    }
    @SuppressWarnings("resource")
    private String fetchUpdateInfo(String url) {
        HttpURLConnection con = null;
        String versionJson = null;
        JSONObject json = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestProperty("Connection", "close");
            con.setConnectTimeout(4000);
            con.setReadTimeout(7000);
            InputStream inputStream = con.getInputStream();
            BufferedInputStream in = new BufferedInputStream(inputStream);
            ByteArrayBuffer baf = new ByteArrayBuffer(128);
            while (true) {
                int current = in.read();
                if (current == -1) {
                    break;
                }
                baf.append((byte) current);
            }
            in.close();
            inputStream.close();
            if (con != null) {
                con.disconnect();
            }
            versionJson = new String(baf.toByteArray());
            Logger.debug(PTMainActivity.logTag, versionJson);
            try {
                json = new JSONObject(versionJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json == null) {
                return null;
            }
            try {
                this.activity.lastVersion = json.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.activity.currentVersion = json.getString("sdk");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.activity.pendingUrl = json.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.activity.apkSign = json.getString("sign");
                // For example, apkPrefix "pt" and sign "abc" give "pt=abc.apk".
                PTMainActivity.apkFileName = AppConfig.apkPrefix + "=" + this.activity.apkSign + ".apk";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (con != null) {
                con.disconnect();
            }
            // json is still null here, because every I/O call precedes parsing, so this path can
            // only return null; cached APKs are removed when leftover fields show no newer build.
            if (this.activity.lastVersion == null && this.activity.currentVersion == null) {
                return null;
            }
            if (Integer.valueOf(this.activity.lastVersion).intValue() > AppConfig.versionCode
                    || Integer.valueOf(this.activity.currentVersion).intValue() > AppConfig.sdkVersionCode) {
                if (json != null) {
                    return this.activity.pendingUrl;
                }
                return null;
            }
            AppUtils.removeCachedApks(PTMainActivity.upgradeDir, AppConfig.apkPrefix);
            return null;
        }
        if (this.activity.lastVersion == null && this.activity.currentVersion == null) {
            return null;
        }
        // For example, version 12 against versionCode 11 returns pendingUrl even if sdk equals
        // sdkVersionCode.
        if (Integer.valueOf(this.activity.lastVersion).intValue() > AppConfig.versionCode
                || Integer.valueOf(this.activity.currentVersion).intValue() > AppConfig.sdkVersionCode) {
            if (json != null) {
                return this.activity.pendingUrl;
            }
            return null;
        }
        AppUtils.removeCachedApks(PTMainActivity.upgradeDir, AppConfig.apkPrefix);
        return null;
    }

    @Override
    public void run() {
        String updateUrl = fetchUpdateInfo(url);
        // After this, pendingUrl is null unless an update is due, and getContentLength reads the
        // download URL from it.
        this.activity.pendingUrl = updateUrl;
        if (this.activity.pendingUrl != null) {
            this.activity.minFreeBytes = getContentLength();
        }
        Message msg = Message.obtain();
        msg.what = 2001;
        this.activity.mainHandler.sendMessage(msg);
    }
}
