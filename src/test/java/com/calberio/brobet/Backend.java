package com.calberio.brobet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** The tests' own rows on the Parse server from stubs/parse-server, made over its REST API. */
class Backend {
    static final String PASSWORD = "secret";

    static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", "brobet");
        http.setRequestProperty("X-Parse-Master-Key", "brobet-master-key");
        http.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Makes a row of className from "key", value pairs; a String[] value {class, id} is a pointer. */
    static String create(String className, Object... fields) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < fields.length; i += 2) {
            row.put((String) fields[i], fields[i + 1] instanceof String[] ? pointer((String[]) fields[i + 1]) : fields[i + 1]);
        }
        return call("POST", className.equals("_User") ? "users" : "classes/" + className, row.toString()).getString("objectId");
    }

    static JSONObject pointer(String[] classAndId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", classAndId[0]).put("objectId", classAndId[1]);
    }

    static String[] user(String id) {
        return new String[]{"_User", id};
    }

    /** A new user with a name no other test uses; returns {name, objectId}. */
    static String[] newUser(String name) throws Exception {
        String username = name + System.nanoTime();
        return new String[]{username, create("_User", "username", username, "password", PASSWORD)};
    }

    static JSONObject get(String className, String id) throws Exception {
        return call("GET", "classes/" + className + "/" + id, null);
    }

    static String newGame(String league, String status, String home, String away) throws Exception {
        return create("Game", "league", league, "status", status, "homeTeam", home, "awayTeam", away,
                "date", "2015-08-08T14:00:00Z", "homeScore", -1, "awayScore", -1);
    }

    static ParseUser signIn(String[] user) throws Exception {
        return ParseUser.logIn(user[0], PASSWORD);
    }

    /** What the push adapter recorded in the server's log. */
    static String pushLog() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/parse-server/server.log")), StandardCharsets.UTF_8);
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
