/*
 * Checks that a trip to the background and back posts lifecycle events and is counted in the saved
 * state file, and that a UsageTracker built from that state reads the counts back.
 */
package com.lormeren.appengine;

import static org.junit.Assert.assertEquals;

import com.lormeren.euchre.example.GameActivity;

import com.lormeren.appengine.utils.FileManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackingTest {

    @Rule
    public TestHost host = new TestHost(null);

    @Test
    public void backgroundAndForegroundArePostedAndCountedInTheSavedState() throws Exception {
        host.record("AppLifecycleEvent_ApplicationDidBecomeActive", "AppLifecycleEvent_ApplicationDidEnterBackground",
                "AppEngineEvent_InitializationComplete");
        ActivityController<GameActivity> game = host.start();
        TestHost.await(() -> host.count("AppEngineEvent_InitializationComplete") == 1);

        game.pause().stop();
        game.start().resume();
        // The first resume and the return each post an activation, and the pause posts one
        // background event.
        assertEquals(2, host.count("AppLifecycleEvent_ApplicationDidBecomeActive"));
        assertEquals(1, host.count("AppLifecycleEvent_ApplicationDidEnterBackground"));

        // The state is read straight from the file, as a next start would read it.
        JSONObject state = FileManager.readApplicationStateFile();
        // One launch but two activations; the short trip does not open a second session.
        assertEquals(1, state.getJSONObject("usage").getInt("numberOfLaunches"));
        assertEquals(2, state.getJSONObject("usage").getInt("numberOfActivations"));
        assertEquals(1, state.getJSONObject("session").getInt("numberOfSessions"));

        // the next start reads the saved state back
        assertEquals(1, new com.lormeren.appengine.applicationstate.UsageTracker(state).getNumberOfLaunches());
    }
}
