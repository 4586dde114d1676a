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
        host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/pack.zip", ex -> {
            ex.sendResponseHeaders(200, zip.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(zip);
            }
        });
        host.start();
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    private Recorder download(Map<String, File> names) {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String url = "http://localhost:" + host.getAddress().getPort() + "/pack.zip";
        Recorder d = new Recorder(new File(dir, "pack.zip"), names, zip.length, url);
        d.sync();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void aZipIsDownloadedAndEachEntryUnpackedToItsFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Map<String, File> names = new HashMap<String, File>();
        names.put("menu.json", new File(dir, "menu.json"));
        names.put("logo.png", new File(dir, "logo.png"));

        assertEquals("done", download(names).outcome);
        assertEquals("content of menu.json", new String(Files.readAllBytes(names.get("menu.json").toPath()), "UTF-8"));
        assertEquals("content of logo.png", new String(Files.readAllBytes(names.get("logo.png").toPath()), "UTF-8"));
    }

    @Test
    public void anEntryWithNoFileFailsTheDownload() {
        Map<String, File> names = new HashMap<String, File>();
        names.put("menu.json", new File(RuntimeEnvironment.getApplication().getFilesDir(), "menu.json"));
        assertEquals("error 1", download(names).outcome);
    }
}
