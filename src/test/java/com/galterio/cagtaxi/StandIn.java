package com.galterio.cagtaxi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the web-service stand-in (stubs/server) in its own process for the tests, on a copy of its
 * data file that tests may change, and waits for the app's replies.
 */
public final class StandIn {
    static final Path ORIGINAL = Paths.get("stubs/server/data.json");
    static final Path DATA = Paths.get("target/standin/data.json");
    private static boolean dataChanged;

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.running") != null) {
            return;
        }
        Files.copy(ORIGINAL, DATA, StandardCopyOption.REPLACE_EXISTING);
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("standin.gson"), "stubs/server/StandInServer.java",
                DATA.toString(), "target/standin/keystore.p12");
        pb.redirectErrorStream(true).redirectOutput(new java.io.File("target/standin/server.log"));
        final Process server = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            if (!server.isAlive()) {
                fail("stand-in server stopped (port 80 or 443 taken?): see target/standin/server.log");
            }
            try (Socket s = new Socket("127.0.0.1", 443)) {
                break;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) {
                    fail("stand-in server did not start");
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("standin.running", "true");
        System.setProperty("standin.pid", String.valueOf(server.pid()));
    }

    /** Holds every answer back (the server process is stopped) until hold(false), as a slow network would. */
    public static void hold(boolean held) throws Exception {
        new ProcessBuilder("bash", "-c", "kill -" + (held ? "STOP " : "CONT ") + System.getProperty("standin.pid"))
                .inheritIO().start().waitFor();
    }

    /** Changes the stand-in's data file; AppTest puts the original back after each test. */
    public static synchronized void edit(String key, Object value) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8));
        data.put(key, value);
        Path tmp = Paths.get(DATA + ".tmp");
        Files.write(tmp, data.toString(1).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, DATA, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        dataChanged = true;
    }

    public static synchronized JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8));
    }

    static synchronized void restoreData() throws Exception {
        if (dataChanged) {
            Files.copy(ORIGINAL, DATA, StandardCopyOption.REPLACE_EXISTING);
            dataChanged = false;
        }
    }

    /** Makes the stand-in forget what earlier tests stored. */
    public static void reset() throws Exception {
        get("reset");
    }

    /** What the stand-in has stored, and the requests it has answered. */
    public static JSONObject state() throws Exception {
        return new JSONObject(get("state"));
    }

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/standin/" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** How many requests the stand-in has answered that start with this, e.g. "POST /api/feedback". */
    public static int count(String request) throws Exception {
        org.json.JSONArray requests = state().getJSONArray("requests");
        int n = 0;
        for (int i = 0; i < requests.length(); i++) {
            n += requests.getString(i).startsWith(request) ? 1 : 0;
        }
        return n;
    }

    /** The stored driver with this GUID, or null. */
    public static JSONObject driver(String guid) throws Exception {
        org.json.JSONArray drivers = state().getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            if (drivers.getJSONObject(i).getString("guid").equals(guid)) {
                return drivers.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the main looper, as the app's HTTP replies arrive on it, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives replies on their way time to arrive (for checks that nothing came of them). */
    public static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the app's clock, running what comes due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
