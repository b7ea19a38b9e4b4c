package com.lormeren.euchre.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lormeren.appengine.AppEngine;
import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.utils.JSONUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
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
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private ActivityController<GameActivity> game;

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
        game = Robolectric.buildActivity(GameActivity.class).setup();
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
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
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
                game.pause().stop();
                break;
            case "foreground":
                game.start().resume();
                break;
            default:
                System.out.println("unknown command: " + parts[0]);
        }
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
