/*
 * Checks, under Robolectric, that work passed to AppActivity's runOnGLThreadWhenResume has run
 * once the main looper idles while the activity is resumed, waits while it is paused, and runs
 * after resume.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void glWorkWaitsWhilePausedAndRunsOnResume() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        List<String> ran = new ArrayList<>();
        app.get().runOnGLThreadWhenResume(() -> ran.add("resumed"));
        // Idling the main looper runs whatever was posted to it before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("resumed"), ran);

        app.pause();
        app.get().runOnGLThreadWhenResume(() -> ran.add("queued"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("resumed"), ran);
        app.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("resumed", "queued"), ran);
    }
}
