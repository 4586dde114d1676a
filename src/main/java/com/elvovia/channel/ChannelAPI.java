/*
 * Keeps at most one poller thread per instance: connect() does nothing while that thread is alive,
 * and it can start a new one after the loop ends. Each loop iteration opens a new request with the
 * token appended and blocks until the server answers. lastConnect is stamped on every response.
 * Open is reported once, on the first response. The loop ends on a 410, on any status other than
 * 200 or 204, or on an exception. All listener calls are posted to the main looper.
 */
package com.elvovia.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Channel client: connect() long-polls the channel URL with the channel token on a background
 * thread and hands each message to the listener on the main thread. A 200 reply carries one
 * message, 204 means nothing arrived before the server's timeout, 410 closes the channel.
 */
public class ChannelAPI {

	public interface ChannelAPIEventListener {
		void onChannelAPIOpen();
		void onChannelAPIClosed();
		void onChannelAPIUpdateEvent(String message);
		void onChannelAPIError(String type, String desc);
	}

	private final String url;
	private final String token;
	private final ChannelAPIEventListener listener;
	private final Proxy proxy;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Written by the poller thread and read from others, hence volatile; it stays 0 until the
	 * first response.
	 */
	private volatile long lastConnect;
	private Thread poller;

	public ChannelAPI(Context context, String url, String url2, String token, ChannelAPIEventListener listener, String proxyHost, String proxyPort) {
		// url2, when not null, replaces url.
		this.url = url2 != null ? url2 : url;
		this.token = token;
		this.listener = listener;
		// With proxyHost set, proxyPort must parse as an int, otherwise the constructor throws
		// NumberFormatException.
		this.proxy = proxyHost == null ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
	}

	public long getLastConnect() {
		return lastConnect;
	}

	public synchronized void connect() {
		// Together with synchronized, the alive check stops a second poller from starting; a
		// thread that has finished is replaced.
		if (poller != null && poller.isAlive()) return;
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				poll();
			}
		});
		// Daemon, so a poller blocked on a request does not keep the process from exiting.
		poller.setDaemon(true);
		poller.start();
	}

	private void poll() {
		boolean opened = false;
		try {
			while (true) {
				// "/poll" becomes "/poll?token=abc", while "/poll?x=1" becomes
				// "/poll?x=1&token=abc".
				String sep = url.indexOf('?') == -1 ? "?" : "&";
				HttpURLConnection conn = (HttpURLConnection) new URL(url + sep + "token=" + token).openConnection(proxy);
				try {
				// The long-poll wait happens here; the call returns only when the server answers
				// or the connection fails.
				int code = conn.getResponseCode();
				lastConnect = System.currentTimeMillis();
				// Open is reported even when the first response is a 410 or an error, so listeners
				// may receive open and then closed.
				if (!opened) {
					opened = true;
					post(new Runnable() { public void run() { listener.onChannelAPIOpen(); } });
				}
				if (code == HttpURLConnection.HTTP_GONE) {
					post(new Runnable() { public void run() { listener.onChannelAPIClosed(); } });
					return;
				}
				if (code == HttpURLConnection.HTTP_OK) {
					final String message = read(conn.getInputStream());
					post(new Runnable() { public void run() { listener.onChannelAPIUpdateEvent(message); } });
				} else if (code != HttpURLConnection.HTTP_NO_CONTENT) {
					final String desc = conn.getResponseMessage();
					post(new Runnable() { public void run() { listener.onChannelAPIError("" + code, desc); } });
					return;
				}
				} finally {
					// Runs on the return paths as well, so each connection is released before the
					// loop ends.
					conn.disconnect();
				}
			}
		} catch (final Exception e) {
			post(new Runnable() { public void run() { listener.onChannelAPIError("network", e.toString()); } });
		}
	}

	/**
	 * Posting keeps the listener callbacks on the main thread and in the order they were produced.
	 */
	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	/**
	 * Buffers the whole body in memory and decodes it as UTF-8, whatever charset the response
	 * declares.
	 */
	private static String read(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) != -1; ) os.write(buf, 0, n);
		is.close();
		return os.toString("UTF-8");
	}
}
