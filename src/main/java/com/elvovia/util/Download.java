/*
 * Downloads a URL into a local file of known byte length, resuming from the bytes already received
 * with an HTTP Range header and retrying failed sessions up to a limit. run runs on a shared
 * single-thread executor through resume, or on the caller's thread through sync. It prepares the
 * file, then calls fetch repeatedly; each fetch opens a connection through open (through an HTTP
 * proxy with a direct fallback when one is set) and streams 16 KB chunks into a RandomAccessFile.
 * A session counts as a success only when the file reaches the expected length. Lifecycle events
 * are posted to overridable hook methods, and a static counter tracks runs in progress.
 */
package com.elvovia.util;

import com.elvovia.ui.ProgressBarWrapper;
import com.androidquery.util.AQUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Download implements Serializable, Runnable {

	/**
	 * Code posted to onError when a socket timeout ends the run; every other failure posts 1.
	 */
	public static int ERROR_SERVER_DOWN = 2;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every Download, so queued downloads run one at a time; execute creates it lazily
	 * and abortAll discards it.
	 */
	private static ExecutorService fetchExe;
	
	private boolean downloading, cancel, simulatedError;
	
	/**
	 * length is the expected size in bytes; current counts bytes written and is the resume offset
	 * sent in the Range header.
	 */
	private long length, current;
	
	/**
	 * retry is only ever incremented, so a resumed download continues its earlier attempt count;
	 * prebuffer is the byte count at which onPrebuffered fires, and at 0 it fires after the first
	 * chunk.
	 */
	private int retry, prebuffer, maxRetry, connTimeout, pport;
	
	private boolean prebufferCalled, prebufferGC;
	
	private double rate = 0;
	
	private ProgressBarWrapper sbar;
	
	private String url, phost;
	
	private File target;
	
	/**
	 * Connection behind the current stream; set by open, then disconnected and cleared in fetch's
	 * finally block.
	 */
	private HttpURLConnection openConn;
	
	private RandomAccessFile raf;
	
	
	/**
	 * Runs started minus runs finished, shared by all instances; abortAll resets it to 0.
	 */
	private static int actives = 0;

	
	public Download(){}
	
	/**
	 * A null phost means a direct connection; pport is used only together with phost.
	 */
	public Download(File target, long length, String url, String phost, int pport){
		
		this.url = url;
		this.target = target;
		this.length = length;
		this.phost = phost;
		this.pport = pport;
		
		// Defaults are three retries and a 5000 ms timeout. It is the connect timeout only of the
		// direct connection in open, and the read timeout of every connection.
		maxRetry = 3;

		connTimeout = 5000;
		
	}
	
	
	public Download(File target, long length, String url){
		this(target, length, url, null, 0);
	}
	
	public void setMaxRetry(int maxRetry){
		this.maxRetry = maxRetry;
	}
	
	
	public void setConnTimeout(int connTimeout){
		this.connTimeout = connTimeout;
	}
	
	public static int getActivesDownload(){
		return actives;
	}
	
	public long getCurrent(){
		return current;
	}
	
	public boolean isBuffering(){
		return current < prebuffer;
	}
	
	public void setProgress(ProgressBarWrapper sbar){
		
		this.sbar = sbar;
		resetBar();
		
	}
	
	public long getLength(){
		return length;
	}
	
	public String getUrl(){
		return url;
	}
	
	public File getTarget(){
		return target;
	}
	
	/**
	 * Scales the bar to the byte length, truncated to int.
	 */
	private void resetBar(){
		if(sbar != null){
			sbar.setProgress(0);
			sbar.setMax((int)length);
			sbar.setSecondaryProgress(0);
			sbar.setProgress(0);
		}
	}
	
	public void setPrebufferGC(boolean prebufferGC){
		this.prebufferGC = prebufferGC;
	}
	
	
	/**
	 * Fires once per Download: when current first reaches prebuffer, it closes and reopens the
	 * file at the same offset and posts onPrebuffered. fetch writes through the field, so later
	 * chunks go to the reopened file.
	 */
	private boolean checkPreuffer(RandomAccessFile raf) throws IOException{
		
		if(prebufferCalled) return false;
		if(current < prebuffer) return false;
		
		
		raf.close();
		
		// reopen the target file and continue writing at the current offset
		this.raf = new RandomAccessFile(target, "rw");
		this.raf.seek(current);
		
		prebufferCalled = true;
		
		
		AQUtility.post(this, "onPrebuffered", new Class[0]);
		
		return true;
		
	}
	
	public double getRate(){
		return rate;
	}
	
	/**
	 * Each hook is posted by method name and parameter types, so renaming onDone, onError or
	 * onStart must be matched in these strings.
	 */
	private void checkDone(){
		
		AQUtility.debug("transfer done");
		
		actives--;
		AQUtility.post(this, "onDone", new Class[0]);
		AQUtility.debug("total actives", actives);
	}
	
	private void checkError(int code){
		
		actives--;
		AQUtility.post(this, "onError", new Class[]{int.class}, code);
		AQUtility.debug("total actives", actives);
	}
	
	/**
	 * Paired with the decrement in checkDone or checkError, except in a run that ends through
	 * cancel, which posts neither.
	 */
	private void checkStart(){
		
		actives++;
		
		AQUtility.post(this, "onStart", new Class[0]);
		AQUtility.debug("total actives", actives);
	}
	
	public void onDone(){
		AQUtility.debug("default on done!");
	}
	
	/**
	 * Keeps an existing file only if its size is length-1 or length; for length 1000, a 999- or
	 * 1000-byte file survives and any other size is deleted. A fresh file is pre-sized to length-1
	 * bytes, so raf.length() reaches length only after the final byte is written.
	 */
	private void checkCreateFile() throws IOException{
		
		if(!target.exists() || target.length() < length-1 || target.length() > length){
			target.delete();
		}
		
		FileUtility.checkCreateFile(target);
		raf = new RandomAccessFile(target, "rw");
		
		if(raf.length() == 0){
			raf.setLength(length - 1);
		}
		
	}
	
	
	public String toString(){
		JSONObject jo = new JSONObject();
	
		try {
		
			jo.put("url", url);
			jo.put("file", target.getAbsolutePath());
			jo.put("attempts", retry);
			jo.put("current", current);
			jo.put("length", length);
			// Truncated percentage; 250 of 1000 bytes gives 25.
			jo.put("percent", (int)(current*100.0/length));
			
		} catch (Exception e) {
			AQUtility.report(e);
		}
	
		
		return jo.toString();	
		
	}
	
	/**
	 * Hook run after a complete transfer; returning false turns it into onError(1).
	 */
	protected boolean postProcess(File file){
		return true;
	}
	
	/**
	 * Sets cancel for this download, then shuts down the shared executor for all of them and
	 * zeroes actives.
	 */
	public void abort(){
		cancel = true;
		
		abortAll();
	}
	
	/**
	 * Ignored while a run is in progress; otherwise clears an earlier abort and queues the run on
	 * the shared single-thread executor.
	 */
	public synchronized void resume(){
		
		AQUtility.debug("start redume");
		
		if(downloading){
			return;
		}
		
		downloading = true;
		cancel = false;
		
		execute(this);
		
	}
	
	/**
	 * Runs the transfer on the caller's thread; unlike resume, it does not set downloading.
	 */
	public void sync(){
		
		run();
		
	}
	
	
	@Override
	public void run() {

		AQUtility.debug("download run", url);
		
		try {
			
			checkStart();
					
			checkCreateFile();
					
			while(!cancel){
				
				// Post-increment compare: with maxRetry 3, retry values 1 to 4 reach fetch, and
				// the fifth check (4 > 3) posts onError(1).
				if(retry++ > maxRetry){
					checkError(1);
					break;
				}
				
				AQUtility.debug("download attemptx", retry);
				
				
				
				// A short or failed session retries from the new current offset; a timeout escapes
				// to the SocketTimeoutException handler instead.
				if(!fetch(retry)) continue;
				if(cancel) break;

				// Closed before postProcess examines the file.
				AQUtility.close(raf);
			
				if(postProcess(target)){
					checkDone();
				} else {
					checkError(1);
				}


				break;
						
			}
					
		} catch (SocketTimeoutException se) {
					
			AQUtility.debug(se);
					
			//fail fast on this
			checkError(ERROR_SERVER_DOWN);
					
		} catch (Exception e) {
					
			AQUtility.debug(e);
					
			checkError(1);

		} finally {
					
			AQUtility.close(raf);

			downloading = false;
					
			// notifyAll needs the monitor; it wakes threads waiting on this Download for the run
			// to end.
			synchronized(this){
				
				notifyAll();
				
			}
						
			
		}
		
	}
	
	
	/**
	 * When phost is set, the proxy is tried first, and if that request throws, the request is
	 * repeated directly. Only the proxy-free path sets a connect timeout. openConn is set only
	 * when a stream was obtained.
	 */
	private InputStream open() throws SocketTimeoutException, IOException{
		
		HttpURLConnection conn = null;
		
		InputStream is = null;
		
		Proxy proxy = null;
		
		if(phost != null){
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(phost, pport));
		}
		
		URL u = new URL(url);
		
		AQUtility.debug("open", url);
		AQUtility.debug("expected length", length);
		
		if(proxy == null){
			
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(connTimeout);
			conn.setReadTimeout(connTimeout);
			setRange(conn, current, length);
			
			// getResponseCode sends the request, so connection and HTTP errors surface here.
			AQUtility.debug("code", conn.getResponseCode());
			
			is = conn.getInputStream();

		} else {

			AQUtility.debug("using proxy", phost + ":" + pport);

			conn = (HttpURLConnection) u.openConnection(proxy);
			conn.setReadTimeout(connTimeout);
			setRange(conn, current, length);

			try{
				AQUtility.debug("code", conn.getResponseCode());
				is = conn.getInputStream();
			} catch (Exception e){
				AQUtility.debug("proxy failed falling back");
			}
			
			if(is == null){
				
				conn = (HttpURLConnection) u.openConnection();
				conn.setReadTimeout(connTimeout);
				setRange(conn, current, length);
				is = conn.getInputStream();
	
				
			}
		}
		
		if(is != null) openConn = conn;
		
		return is;
		
	}

	/**
	 * One session copies chunks until the stream ends, cancel is set, or current reaches length.
	 * Other exceptions are logged and swallowed so that run retries. Success is judged by the file
	 * length, not by the bytes read.
	 */
	private boolean fetch(int session) throws SocketTimeoutException{
		
		long outset = System.currentTimeMillis();
		
		long initial = current;
		
		InputStream is = null;
		
		BufferedInputStream bis = null;
		
		try {
			
			is = open();
			
			bis = new BufferedInputStream(is);
			
			int bs = 16384;
			byte[] buffer = new byte[bs];
			int read;
			
			while(!cancel && (read = bis.read(buffer)) != -1){
				
				raf.write(buffer, 0, read);
				
				current = current + read;
				
				if(sbar != null){
					sbar.incrementDownloadProgressBy(read);
				}
				
				checkPreuffer(raf);
				
				if(current >= length) break;
				
			}
			
		} catch (SocketTimeoutException tx){
			
			throw tx;
			
		} catch(Exception e){
			
			AQUtility.debug(e);
			
		} finally {
			AQUtility.close(bis);
			AQUtility.close(is);

			if(openConn != null){
				try{
					openConn.disconnect();
				} catch (Exception e){
					e.printStackTrace();
				}
				openConn = null;
			}
		}
		
		
		long bytes = current - initial;
		
		long duration = System.currentTimeMillis() - outset;
		
		
		rate = calculateSpeed(duration, bytes);
		
		AQUtility.debug("session", session);
		AQUtility.debug("duration", duration + "ms");
		AQUtility.debug("rate", rate + "MB/s");
		
		long tlen = 0;
		
		try{
			
			tlen = raf.length();
			
		} catch (Exception e){
			
			
			
		} 
		
		AQUtility.debug("file", tlen);
		
		return (tlen >= length);		
		
	}

	/**
	 * Bytes per millisecond divided by 1000, i.e. megabytes per second; 2,000,000 bytes in 1000 ms
	 * gives 2.0. A zero duration yields Infinity, or NaN with zero bytes.
	 */
	public static double calculateSpeed(long duration, long bytes){
		
		return ((double)bytes)/duration/1000.0;
		
		
	}
	
	public boolean isDownloading() {
		return downloading;
	}


	/**
	 * Offset 0 sends no header; otherwise the end is length, so current 4096 of 10000 gives
	 * bytes=4096-10000.
	 */
	private void setRange(URLConnection conn, long start, long end){
		
		if(start == 0) return;
		
		String str =  "bytes=" + start + "-" + end;
		conn.setRequestProperty("Range", str);
		
		AQUtility.debug("range header", str);
	}
	
	
	/**
	 * Creates the pool on first use or after abortAll.
	 */
	public static void execute(Runnable run){
	
		if(fetchExe == null){
			fetchExe = Executors.newFixedThreadPool(1);
		}
		
		fetchExe.execute(run);
	}
	
	/**
	 * The field is detached first so the next execute builds a fresh pool; shutdownNow interrupts
	 * the running task and drops queued ones.
	 */
	public static void abortAll(){
		
		ExecutorService ste = fetchExe;
		fetchExe = null;
		
		try{
			if(ste != null){
				ste.shutdownNow();
			}
			AQUtility.debug("SHUT DOWN");
		} catch (Exception e){
			e.printStackTrace();
		}
		
		actives = 0;
		
	}

	public int getPrebuffer() {
		return prebuffer;
	}

	public void setPrebuffer(int prebuffer) {
		this.prebuffer = prebuffer;
	}
	
	public void onPrebuffered(){
		
	}
	
	public void onStart(){
		
	}
	
	public void onError(int code){
		
	}

}
