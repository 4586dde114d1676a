/*
 * Runs ZipDownload under Robolectric against a real HttpServer on loopback that serves a two-entry
 * zip built in memory, and reads the outcome that Recorder's onDone and onError overrides store.
 * Runs started with sync() are followed by idling the main looper, so any work posted to it has
 * run before the outcome is read. Runs started with resume() are polled through ended(). The tests
 * expect each entry unpacked to the file mapped for its name, "error 1" for an unmapped entry or a
 * target that cannot be created, and ERROR_SERVER_DOWN for a stalled transfer.
 */
package com.elvovia.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZipDownloadTest {

    /** A file host on loopback serving one zip of two entries. */
    private HttpServer host;
    private byte[] zip;
    /**
     * Holds the stalled handler inside its response until tearDown counts it down, so that
     * handler's thread can return.
     */
    private final CountDownLatch released = new CountDownLatch(1);

    public static class Recorder extends ZipDownload {
        String outcome;

        Recorder(File file, Map<String, File> names, long size, String url) {
            super(file, names, size, null, url, 1);
        }

        @Override
        public void onDone() {
            outcome = "done";
        }

        @Override
        public void onError(int code) {
            outcome = "error " + code;
        }
    }

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"menu.json", "logo.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes("UTF-8"));
            }
        }
        zip = bytes.toByteArray();
        // Port 0 lets the system pick a free port, which recorder reads back, and a backlog of 0
        // means the system default.
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/pack.zip", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(zip);
            }
        });
        host.createContext("/stalled.zip", ex -> {
            // The full length is announced, but only the first half is written before blocking, so
            // for an N-byte zip the client gets N/2 bytes and then waits.
            ex.sendResponseHeaders(200, zip.length);
            OutputStream os = ex.getResponseBody();
            os.write(zip, 0, zip.length / 2);
            os.flush();
            try {
                released.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        host.start();
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping lets a blocked stalled handler finish; stop(0) does
        // not wait for open exchanges.
        released.countDown();
        host.stop(0);
    }

    private Recorder recorder(File target, Map<String, File> names, String path) {
        // The expected size passed on is the true length of the served zip.
        return new Recorder(target, names, zip.length, "http://localhost:" + host.getAddress().getPort() + path);
    }

    private Recorder download(Map<String, File> names) {
        Recorder d = recorder(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pack.zip"), names, "/pack.zip");
        d.sync();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** Waits up to ten seconds for a queued download to end. */
    private static String ended(Recorder d) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // wait needs the recorder's monitor. Each 100 ms step rechecks isDownloading and the
        // deadline, so after ten seconds outcome may still be null and the assertion then fails on
        // it.
        synchronized (d) {
            while (d.isDownloading() && System.currentTimeMillis() < end) d.wait(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return d.outcome;
    }

    private static Map<String, File> bothEntries() {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Map<String, File> names = new HashMap<String, File>();
        names.put("menu.json", new File(dir, "menu.json"));
        names.put("logo.png", new File(dir, "logo.png"));
        return names;
    }

    @Test
    public void aZipIsDownloadedAndEachEntryUnpackedToItsFile() throws Exception {
        Map<String, File> names = bothEntries();

        assertEquals("done", download(names).outcome);
        assertEquals("content of menu.json", new String(Files.readAllBytes(names.get("menu.json").toPath()), "UTF-8"));
        assertEquals("content of logo.png", new String(Files.readAllBytes(names.get("logo.png").toPath()), "UTF-8"));
    }

    @Test
    public void anEntryWithNoFileFailsTheDownload() {
        // Only menu.json is mapped, so logo.png has no file to go to.
        Map<String, File> names = new HashMap<String, File>();
        names.put("menu.json", new File(RuntimeEnvironment.getApplication().getFilesDir(), "menu.json"));
        assertEquals("error 1", download(names).outcome);
    }

    @Test
    public void aTargetThatCannotBeMadeFailsTheDownload() throws Exception {
        // A plain file stands where a directory is needed, so the target under it cannot be
        // created.
        File notADir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain-file");
        Files.write(notADir.toPath(), new byte[]{1});
        Recorder d = recorder(new File(notADir, "pack.zip"), bothEntries(), "/pack.zip");
        d.sync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error 1", d.outcome);
    }

    @Test
    public void aDownloadResumedAfterAnAbortCompletes() throws Exception {
        Recorder d = recorder(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pack.zip"), bothEntries(), "/pack.zip");
        // Aborting before any start, then resuming, must still reach onDone.
        d.abort();
        d.resume();
        assertEquals("done", ended(d));
    }

    @Test
    public void aServerThatStallsMidTransferFailsTheDownload() throws Exception {
        Recorder d = recorder(new File(RuntimeEnvironment.getApplication().getCacheDir(), "stalled.zip"), bothEntries(), "/stalled.zip");
        // With a 500 ms timeout, the half-sent body is expected to fail well within ended()'s ten
        // seconds.
        d.setConnTimeout(500);
        d.resume();
        assertEquals("error " + Download.ERROR_SERVER_DOWN, ended(d));
    }
}
