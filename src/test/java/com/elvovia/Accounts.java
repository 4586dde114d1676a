package com.elvovia;

import com.elvovia.manager.ProfileManager;
import com.elvovia.sodacard.AuthHandle;
import com.elvovia.util.PrefUtility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Signs in through the app's ProfileManager; reads and writes the backend stand-in as the signed-in member. */
public final class Accounts {

    private Accounts() {
    }

    /** A new member, signed in with the Facebook stand-in (the first flogin creates the account). */
    public static void member() {
        String id = "fb" + System.nanoTime();
        ProfileManager.getDefault().signinFb(id, "token" + id, null);
        TestSupport.waitFor(() -> ProfileManager.getDefault().getProfile() != null);
    }

    /** The staff account of the stand-in's data.json. */
    public static void staff() {
        ProfileManager.getDefault().signin("staff@harbournoodle.example", "staff1234", null);
        TestSupport.waitFor(() -> new AuthHandle().isUserVendor());
    }

    /** GET path (with the session) and return the reply's "data". */
    public static Object get(String path) {
        return call("GET", path, null).opt("data");
    }

    /** POST a form to path with the session; the whole reply. */
    public static JSONObject post(String path, String form) {
        return call("POST", path, form);
    }

    private static JSONObject call(String method, String path, String form) {
        try {
            String sid = new AuthHandle().getSid();
            URL url = new URL(PrefUtility.getSecure() + path + (path.contains("?") ? "&" : "?") + "sid=" + sid);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(method);
            if (form != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
