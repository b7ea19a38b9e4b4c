package com.lormeren.euchre.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.info.ApplicationInfo;
import com.lormeren.appengine.utils.JSONUtils;
import com.lormeren.euchre.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Deque;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the game's part on Robolectric: hands AppEngine the Application, resumes GameActivity,
 * prints every event posted, and reads commands from standard input, one a line:
 * <pre>
 *   trigger NAME [JSON data]   run a trigger through AppEngine
 *   post EVENT [JSON attrs]    post an event as the game does
 *   background | foreground    send the game to the background and back
 *   bridge METHOD [ARGUMENT]   call what the page on screen calls on its "Android" bridge
 *   press [BUTTON]             press a button of the dialog on screen (the only one, or by text)
 *   tap TEXT                   tap what shows this text on the screen on top (an ad's Close button)
 *   wait SECONDS               let time pass
 *   quit
 * </pre>
 * Activities the SDK starts are opened on top of the game, and closed when they finish; the host
 * prints which one is on screen and the URLs its WebView loads, and what the analytics stand-ins
 * record. Time passes as on a device.
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private ActivityController<GameActivity> game;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private String lastUrl;
    private String lastContainers = "";
    private long clock = System.currentTimeMillis();
    private int logsShown;
    /** The log tags under which the stand-ins of stubs/ record what they are given. */
    private static final List<String> STAND_INS = Arrays.asList("Adjust", "FirebaseAnalytics", "AppLovin", "Amazon", "Yahoo");

    public static void main(String[] args) {
        for (Failure failure : new JUnitCore().run(ExampleHost.class).getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void play() throws Exception {
        printEvents();
        AppEngine.instance().init(RuntimeEnvironment.getApplication());
        // the game's key for its encrypted SmartAds configuration (the replacement server's copy)
        ApplicationInfo.getInstance().configApplicationKey(Base64.decode(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/euchre/app_key.txt"))).trim(), Base64.DEFAULT));
        game = Robolectric.buildActivity(GameActivity.class).setup();
        screens.push(game);
        System.out.println("game started");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = next(lines).trim();
            if (line.equals("quit")) break;
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Runs the main looper until the SDK's work has been quiet for a while, then takes a line. */
    private String next(BlockingQueue<String> lines) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (true) {
            if (pump()) {
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - quietSince < 500) {
                Thread.sleep(20);
                continue;
            }
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null) return line;
        }
    }

    private void run(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        String json = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "trigger":
                Map<String, Object> data = json == null ? null : JSONUtils.jsonObjectToMap(new JSONObject(json));
                AppEngine.instance().executeTrigger(parts[1], data);
                break;
            case "post":
                EventDispatcher.getInstance().postEvent(parts[1], this, json);
                break;
            case "background":
                screens.peek().pause().stop();
                break;
            case "foreground":
                screens.peek().start().resume();
                break;
            case "bridge":
                bridge(parts[1], parts.length > 2 ? parts[2] : null);
                break;
            case "press":
                press(parts.length > 1 ? line.substring(6).trim() : null);
                break;
            case "tap":
                tap(screens.peek().get().getWindow().getDecorView(), line.substring(4).trim());
                break;
            case "wait":
                long until = System.currentTimeMillis() + (long) (Double.parseDouble(parts[1]) * 1000);
                while (System.currentTimeMillis() < until) {
                    pump();
                    Thread.sleep(20);
                }
                break;
            default:
                System.out.println("unknown command: " + parts[0]);
        }
    }

    /**
     * Lets the time that passed pass on the main looper too and runs what is due; opens the
     * activities the SDK started and closes those that finished. True when anything ran.
     */
    private boolean pump() {
        long now = System.currentTimeMillis();
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            screens.peek().pause();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                screens.push(Robolectric.buildActivity(type, started).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            showScreen();
            busy = true;
        } else if (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().resume();
            showScreen();
            busy = true;
        }
        WebView webView = screens.peek().get().findViewById(com.lormeren.appengine.R.id.PrivacyWebView);
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) {
            System.out.println("webview " + url);
        }
        lastUrl = url;
        String containers = describe(game.get().findViewById(R.id.ad_container)) + " | "
                + describe(game.get().findViewById(R.id.ad_nativead_container));
        if (!containers.equals(lastContainers)) {
            System.out.println("ad_container " + containers.replace(" | ", "\nad_nativead_container "));
            lastContainers = containers;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            if (STAND_INS.contains(logs.get(logsShown).tag)) {
                System.out.println(logs.get(logsShown).tag + " " + logs.get(logsShown).msg);
            }
        }
        return busy;
    }

    private void showScreen() {
        System.out.println("screen " + screens.peek().get().getClass().getSimpleName());
    }

    /** Calls a method of the bridge the screen's page talks to, as the page's script does. */
    private void bridge(String method, String argument) throws Exception {
        WebView webView = screens.peek().get().findViewById(com.lormeren.appengine.R.id.PrivacyWebView);
        Object bridge = webView == null ? null : shadowOf(webView).getJavascriptInterface("Android");
        if (bridge == null) {
            System.out.println("no page with a bridge on screen");
            return;
        }
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == (argument == null ? 0 : 1)) {
                if (argument == null) candidate.invoke(bridge);
                else candidate.invoke(bridge, argument);
                return;
            }
        }
        System.out.println("the bridge has no " + method);
    }

    /** The views a container shows: their kinds, texts and visibility. */
    private static String describe(View view) {
        if (!view.isShown()) return "(hidden)";
        if (view instanceof TextView) return "\"" + ((TextView) view).getText() + "\"";
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = describe(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty() && !child.equals("(hidden)")) shown.append(shown.length() == 0 ? "" : " ").append(child);
            }
        }
        boolean named = !view.getClass().getName().startsWith("android.widget.");
        return named ? view.getClass().getSimpleName() + "[" + shown + "]" : shown.toString();
    }

    /** Taps the first view on screen that shows the text, as a finger would. */
    private boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            System.out.println("tapped " + text);
            view.performClick();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        if (view == screens.peek().get().getWindow().getDecorView()) {
            System.out.println("nothing shows " + text);
        }
        return false;
    }

    /** Presses a button of the dialog on screen. */
    private void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE
                        && (text == null || text.contentEquals(button.getText()))) {
                    System.out.println("pressed " + button.getText());
                    button.performClick();
                    return;
                }
            }
        }
        System.out.println("no such button on screen");
    }

    /** Prints each event the SDK knows of when it is posted, with its attributes. */
    private void printEvents() throws IllegalAccessException {
        IEventObserver printer = new IEventObserver() {
            @Override
            public void notifyEvent(Event event) {
                System.out.println("event " + event.getType()
                        + (event.getAttributes() == null ? "" : " " + event.getAttributes()));
            }
        };
        for (Class<?> names : Event.class.getDeclaredClasses()) {
            for (Field field : names.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    EventDispatcher.getInstance().addObserver((String) field.get(null), printer);
                }
            }
        }
    }
}
