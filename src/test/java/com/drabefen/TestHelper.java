/*
 * Helpers for the Robolectric tests. They clear the static instance fields that would otherwise
 * outlive a test, and read or write private fields by reflection. They can cut off the network
 * through the default ProxySelector and pump the main looper until a condition holds. They also
 * build share intents aimed at a language's share entry and read the request log kept as JSON
 * lines under stubs/received. Tests call resetSingletons in setup and restore offline(false)
 * afterwards.
 */
package com.drabefen;

import android.content.ComponentName;
import android.content.Intent;

import com.drabefen.polli.cache.FeedbackSQLiteHelper;
import com.drabefen.polli.cache.PollSQLiteHelper;
import com.drabefen.polli.http.PolliClient;
import com.drabefen.share2translator.BIManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: one class loader serves them all, while each gets fresh files. */
public class TestHelper {

    /** Drops the process-wide singletons that an earlier test made over its own files. */
    public static void resetSingletons() throws Exception {
        // A null target sets the static field; each of these four classes must declare a field
        // named exactly instance, or getDeclaredField throws.
        for (Class<?> type : new Class<?>[] { PollSQLiteHelper.class, FeedbackSQLiteHelper.class, PolliClient.class, BIManager.class }) {
            setField(type, null, "instance", null);
        }
    }

    public static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Also used with a null target for static fields, as the weight test in ShareActivityTest
     * does.
     */
    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** With offline(true) every connection is refused, as on a device with no network. */
    public static void offline(boolean offline) {
        ProxySelector.setDefault(offline ? new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI goes through an HTTP proxy at localhost port 1, so each connection
                // fails before it reaches any server.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException ex) {
            }
        } : defaultProxySelector);
    }

    /**
     * Captured when the class loads, which happens before any call to offline(true).
     * offline(false) therefore restores the selector that was in place before the tests changed
     * it.
     */
    private static final ProxySelector defaultProxySelector = ProxySelector.getDefault();

    /** Idles the main looper, where Volley delivers responses, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds with a 50 ms pause, about 15 seconds, before the test fails. The
        // looper is idled before each check so that callbacks Volley posted run first.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** The intent that a share sheet sends to the share entry of the given source language. */
    public static Intent share(String language, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The component is the package plus the language code; for example, share("fr", ...)
        // targets com.drabefen.share2translator.fr.
        intent.setComponent(new ComponentName("com.drabefen.share2translator", "com.drabefen.share2translator." + language));
        // A null text leaves EXTRA_TEXT absent, which the share tests use for their empty-text
        // case.
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return intent;
    }

    /** What the stand-in kept under stubs/received/NAME.jsonl whose path contains the given part. */
    public static List<JSONObject> received(String name, String pathPart) {
        List<JSONObject> result = new ArrayList<>();
        // A relative path, resolved against the working directory of the test run.
        Path file = Path.of("stubs", "received", name + ".jsonl");
        try {
            // A missing log yields an empty list rather than an error.
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    JSONObject request = new JSONObject(line);
                    // A substring match, so a part such as "/" + user matches every request made
                    // under that user.
                    if (request.getString("path").contains(pathPart)) {
                        result.add(request);
                    }
                }
            }
        } catch (Exception ex) {
            // Unreadable files and malformed lines become unchecked errors that fail the calling
            // test.
            throw new RuntimeException(ex);
        }
        return result;
    }
}
