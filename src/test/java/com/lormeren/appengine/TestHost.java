package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.os.Looper;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.euchre.example.GameActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the game in tests: starts the replacement server of stubs/server (unless told not to),
 * hands AppEngine the Application, resumes an activity and records the events posted.
 */
public class TestHost extends ExternalResource {

    private final String country;
    private Process server;
    public final List<Event> events = new CopyOnWriteArrayList<>();

    /** With the server telling the regulation of this country, or with no server when null. */
    public TestHost(String country) {
        this.country = country;
    }

    @Override
    protected void before() throws Exception {
        if (country != null) {
            startServer();
        }
    }

    @Override
    protected void after() {
        stopServer();
    }

    public void startServer() throws Exception {
        server = new ProcessBuilder("/usr/bin/python3", "stubs/server/server.py", "--port", "18080", "--country", country)
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 18080)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    public void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException ignored) {
            }
            server = null;
        }
    }

    /** Records every event of these names that is posted. */
    public void record(String... names) {
        for (String name : names) {
            EventDispatcher.getInstance().addObserver(name, new IEventObserver() {
                @Override
                public void notifyEvent(Event event) {
                    events.add(event);
                }
            });
        }
    }

    public long count(String name) {
        return events.stream().filter(e -> e.getType().equals(name)).count();
    }

    public Event last(String name) {
        Event found = null;
        for (Event event : events) {
            if (event.getType().equals(name)) found = event;
        }
        return found;
    }

    /**
     * Starts AppEngine as the game does, with the app key the SmartAds configuration is encrypted
     * with, and resumes the game's screen.
     */
    public ActivityController<GameActivity> start() throws java.io.IOException {
        AppEngine.instance().init(RuntimeEnvironment.getApplication());
        ApplicationInfo.getInstance().configApplicationKey(android.util.Base64.decode(new String(
                java.nio.file.Files.readAllBytes(new File("stubs/server/data/euchre/app_key.txt").toPath())).trim(), 0));
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Opens the activity the SDK started, as the system would. */
    public <T extends Activity> ActivityController<T> open(Class<T> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        await(() -> application.peekNextStartedActivity() != null);
        Intent intent = application.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The WebView of a privacy screen. */
    public static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.PrivacyWebView));
    }

    /** A page's request for an image, icon or script: no main frame. */
    public static WebResourceRequest subresource() {
        return new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse("http://127.0.0.1:18080/favicon.ico"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What a stand-in recorded in the log under this tag. */
    public static List<String> logs(String tag) {
        List<String> messages = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }
}
