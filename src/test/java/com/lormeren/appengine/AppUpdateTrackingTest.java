/*
 * Checks session counting after an app update. A usage file saved by an earlier version, with five
 * sessions, makes the next session the sixth in total but the first since the update. It also
 * checks that usage time already ended in the background is not added twice.
 */
package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;

import com.lormeren.appengine.applicationstate.UsageTracker;
import com.lormeren.appengine.utils.FileManager;
import com.lormeren.euchre.example.GameActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTrackingTest {

    @Rule
    public TestHost host = new TestHost(null);

    @Test
    public void anUpdateStartsOneNewSessionAndCountsFromThere() throws Exception {
        // Seconds since the epoch, the unit the saved dates use.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        // what an earlier version saved, its last session an hour ago
        Files.write(TestHost.file("usage.json").toPath(), ("{\"versions\":{\"versionHistory\":[1006000]},"
                + "\"session\":{\"numberOfSessions\":5,\"numberOfSessionsSinceLastUpdate\":5,"
                + "\"sessionStartDate\":" + (hourAgo - 600) + ",\"sessionEndDate\":" + hourAgo + "}}").getBytes());
        host.record("AppEngineEvent_InitializationComplete");
        ActivityController<GameActivity> game = host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);

        game.pause().stop();
        game.start().resume();
        JSONObject session = FileManager.readApplicationStateFile().getJSONObject("session");
        assertEquals(6, session.getInt("numberOfSessions"));
        // The count since the update restarts at 1 while the total goes from 5 to 6.
        assertEquals(1, session.getInt("numberOfSessionsSinceLastUpdate"));

        // in the background the last session is already in the total
        JSONObject usage = new JSONObject().put("usage", new JSONObject().put("totalUsageTime", 500)
                .put("activationDate", hourAgo).put("lastDeactivationDate", hourAgo + 60));
        // Activation an hour ago and deactivation 60 seconds later both lie in the past, so the
        // total of 500 seconds already holds that session and stays 500.
        assertEquals(Long.valueOf(500), new UsageTracker(usage).getTotalUsageTime());
    }
}
