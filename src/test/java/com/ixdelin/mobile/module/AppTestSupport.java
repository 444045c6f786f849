package com.ixdelin.mobile.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.LocalStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.BackendServer;
import server.Store;

/** Runs the backend stand-in for the tests and the start command, and reads what screens show. */
public final class AppTestSupport {
    private static BackendServer server;
    private static int port;

    private AppTestSupport() {
    }

    /**
     * The backend stand-in, started once per sandbox on a free port; the app's base URL points at
     * it (again on each call: the property is the JVM's, shared with other sandboxes' servers).
     */
    public static synchronized BackendServer server() throws IOException {
        if (server == null) {
            server = BackendServer.start(port);
            port = server.getPort();
        }
        System.setProperty("ixdelin.base_url", server.getBaseUrl());
        return server;
    }

    /**
     * A fresh start for one test: the server's data back to the seed, no sticky events, no member
     * signed in, no preferences left from an earlier test.
     */
    public static void freshStart() throws Exception {
        server().getStore().reset();
        org.greenrobot.eventbus.EventBus.getDefault().removeAllStickyEvents();
        signOut();
    }

    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    /** Lets pending requests answer: runs the main looper for the given time. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a seeded member in as the sign-in screen does, straight through the stand-in's store. */
    public static void signIn(String phone) throws Exception {
        Store store = server().getStore();
        com.google.gson.JsonObject member = store.find("members", "phone", phone);
        String token = store.signIn(member);
        LocalStore.getInstance().saveLogin(RuntimeEnvironment.getApplication(), token,
                member.get("objectId").getAsString(), new JSONObject(member.toString()));
    }

    public static void signOut() {
        LocalStore.getInstance().clearLogin(RuntimeEnvironment.getApplication());
    }

    /** The texts of the shown TextViews (buttons and inputs too), in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File savePng(Activity activity, File out) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
