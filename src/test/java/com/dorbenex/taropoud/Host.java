package com.dorbenex.taropoud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.ApiServer;

/** The host's part, for the tests and the start: the stand-in server, Android's URL handler, the main looper, started activities. */
public final class Host {
    public static ApiServer server;
    static boolean urlHandler;

    /** Starts the stand-in server afresh from its seed data, or uses the running one given by -Dstubserver.url, and points the app at it. */
    public static String connect() {
        String url = System.getProperty("stubserver.url");
        if (url == null) {
            if (server != null) {
                // What an earlier test left sending finishes against its own server first.
                ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                for (long end = System.currentTimeMillis() + 10000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end; )
                    pause(10);
                server.stop();
            }
            server = ApiServer.start(0);
            url = "http://127.0.0.1:" + server.port();
        }
        Constant.baseUrl = url + "/app/core/api/";
        Constant.baseMediaUrl = url;
        if (!urlHandler) {
            // As on a phone, java.net.URL uses Android's own handler (it sends PATCH, which the JDK's refuses).
            try {
                URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new com.android.okhttp.HttpHandler() : null);
            } catch (Error alreadySet) {
                // set by an earlier sandbox of this JVM
            }
            urlHandler = true;
        }
        return url;
    }

    /** Points the app at a closed loopback port: every request then fails, as on a phone without a network. */
    public static void disconnect() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            Constant.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/app/core/api/";
        }
    }

    /** As connect(), on a copy of the stand-in's seed data that change alters first (data that one test needs). */
    public static void connectWith(Consumer<JsonObject> change) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/server/data.json"))).getAsJsonObject();
        change.accept(data);
        Path file = Files.createTempFile("data", ".json");
        Files.writeString(file, data.toString());
        System.setProperty("stubserver.data", file.toString());
        try {
            connect();
        } finally {
            System.clearProperty("stubserver.data");
            Files.delete(file);
        }
    }

    /** Signs in through the Login screen, with the SMS code that the stand-in server logged for that number. */
    public static void signIn(String cellphone) {
        signIn(launch(com.dorbenex.taropoud.activities.Login.class), cellphone);
        nextStarted();
    }

    /** Types the number, and then the code the stand-in server logged for it, into an open Login screen. */
    public static Activity signIn(Activity login, String cellphone) {
        ((EditText) login.findViewById(R.id.mobile_et)).setText(cellphone);
        login.findViewById(R.id.send_code_btn).performClick();
        ((EditText) login.findViewById(R.id.verify_code_et)).setText(server.codeFor(cellphone));
        login.findViewById(R.id.login_btn).performClick();
        settle(1);
        return login;
    }

    /** Steps a view's scroll animation (a drawer, a sliding panel), which Robolectric, drawing nothing, never runs. */
    public static void slide(View view) {
        for (int i = 0; i < 10; i++) {
            view.computeScroll();
            settle(1);
        }
    }

    /** Runs the main looper, and the delays posted to it, until done is true. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(1);
        }
    }

    /** Lets the app run: background tasks finish and the main looper (and its delays) runs, for rounds of 100 ms. */
    public static void settle(int rounds) {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time, while the app's background tasks run (SystemClock.sleep only moves Robolectric's clock). */
    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity that intent names, as a phone's activity manager does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The texts on screen: each shown TextView of the view tree, and of the latest dialog when it shows. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
