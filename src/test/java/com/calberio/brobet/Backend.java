package com.calberio.brobet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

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

    /** The rows of className that match the JSON where clause. */
    static JSONArray find(String className, String where) throws Exception {
        return call("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
    }

    /** Deletes the row, as when a user leaves, and returns its id, which pointers still hold. */
    static String delete(String className, String id) throws Exception {
        call("DELETE", "classes/" + className + "/" + id, null);
        return id;
    }

    /** Ends the signed-in user's session on the server, as its expiry does, so the app's calls fail. */
    static void endSession() throws Exception {
        String where = new JSONObject().put("sessionToken", ParseUser.getCurrentUser().getSessionToken()).toString();
        call("DELETE", "sessions/" + find("_Session", where).getJSONObject(0).getString("objectId"), null);
    }

    static String newGame(String league, String status, String home, String away) throws Exception {
        return create("Game", "league", league, "status", status, "homeTeam", home, "awayTeam", away,
                "date", "2015-08-08T14:00:00Z", "homeScore", -1, "awayScore", -1);
    }

    static void signIn(String[] user) throws Exception {
        ParseUser.logIn(user[0], PASSWORD);
    }

    /** Stands in for a device's push registration: an installation of that user with a token. */
    static void newDevice(String userId) throws Exception {
        create("_Installation", "deviceType", "android", "installationId", UUID.randomUUID().toString(),
                "pushType", "gcm", "deviceToken", "token-" + userId, "user", user(userId));
    }

    /** Whether the push adapter recorded, in the server's log, this message sent to that user's device. */
    static boolean pushed(String message, String userId) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/parse-server/server.log")), StandardCharsets.UTF_8)
                .contains("PUSH {\"alert\":\"" + message + "\",\"to\":[{\"user\":\"" + userId + "\"");
    }

    /** Waits until the list shows n rows, then returns them as its adapter makes them, once named. */
    static TextView[] rows(ListView list, int n) throws Exception {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        TextView[] rows = new TextView[n];
        for (int i = 0; i < n; i++) {
            rows[i] = (TextView) list.getAdapter().getView(i, null, list);
        }
        idleUntil(() -> Arrays.stream(rows).allMatch(row -> row.length() > 0));
        return rows;
    }

    /** The index of the row that shows text. */
    static int indexOf(TextView[] rows, String text) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].getText().toString().equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /** Pull to refresh: what the SwipeRefreshLayout calls when the user pulls the list down. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Gives the server time to answer all that the app has asked, then runs the callbacks. */
    static void settle() throws Exception {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
