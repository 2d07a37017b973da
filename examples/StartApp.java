/*
 * Drives AppActivity through its whole life under Robolectric in one test, after
 * StubServers.start. The start-up code runs without a device, and tasks posted to the main looper
 * are drained between resume and pause.
 */
import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start in its host: Robolectric creates EyuApplication and takes AppActivity through
 * its life, so that what the helpers log and what the Lua stand-in receives can be read on stdout.
 * Run with: mvn -q -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        servers.StubServers.start();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class);
        app.create().start().resume();
        // Robolectric holds back tasks posted to the main looper. Calling idle runs them now, so
        // work posted during create, start and resume happens before pause.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        app.pause().stop().destroy();
        System.out.println("AppActivity went through create, start, resume, pause, stop and destroy");
    }
}
